/*
 * Result of an AiRequest; the text must be non-null.
 */
package io.github.drarevex.gamecraft.api;

import java.util.Objects;

/**
 * Generated text returned by an AiService.
 */
public record AiResponse(String text) {

    public AiResponse {
        Objects.requireNonNull(text, "text");
    }
}
