/*
 * Implements AiService without any backend, so callers can depend on the interface while text
 * generation stays off.
 */
package io.github.drarevex.gamecraft.mod.service;

import io.github.drarevex.gamecraft.api.AiRequest;
import io.github.drarevex.gamecraft.api.AiResponse;
import io.github.drarevex.gamecraft.api.AiService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * AI text generation stub; always reports itself as disabled and fails
 * every request.
 */
public final class ModAiService implements AiService {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public CompletionStage<AiResponse> generate(AiRequest request) {
        // The error arrives through the returned stage rather than being thrown, and the request
        // is never inspected.
        return CompletableFuture.failedFuture(
                new IllegalStateException("AI text service is disabled"));
    }
}
