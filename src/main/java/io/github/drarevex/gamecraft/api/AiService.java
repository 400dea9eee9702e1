/*
 * Asynchronous text-generation contract; callers can check isEnabled before submitting an
 * AiRequest and awaiting its AiResponse.
 */
package io.github.drarevex.gamecraft.api;

import java.util.concurrent.CompletionStage;

/**
 * Optional AI integration.
 */
public interface AiService {

    boolean isEnabled();

    /**
     * Generates a model response asynchronously.
     */
    CompletionStage<AiResponse> generate(AiRequest request);
}
