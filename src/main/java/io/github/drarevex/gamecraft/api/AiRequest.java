/*
 * Immutable text-generation request that rejects null prompts, a temperature outside 0.0 to 2.0,
 * or fewer than one output token when it is built.
 */
package io.github.drarevex.gamecraft.api;

import java.util.Objects;

/**
 * A provider-neutral request to generate text.
 */
public record AiRequest(String systemPrompt, String prompt, double temperature, int maxOutputTokens) {

    public AiRequest {
        Objects.requireNonNull(systemPrompt, "systemPrompt");
        Objects.requireNonNull(prompt, "prompt");
        if (temperature < 0.0 || temperature > 2.0 || maxOutputTokens < 1) {
            throw new IllegalArgumentException("Invalid AI generation settings");
        }
    }
}
