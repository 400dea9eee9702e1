/*
 * Stand-in for Brigadier's Suggestion (GameCraft stubs/brigadier): a text that replaces the line
 * from position start to its end.
 */
package com.mojang.brigadier.suggestion;

import java.util.Objects;

public record Suggestion(int start, String text) {
    public Suggestion {
        Objects.requireNonNull(text, "text");
        if (start < 0) throw new IllegalArgumentException("start < 0");
    }

    public String getText() { return text; }

    /** The line with this suggestion put in place of everything from start on. */
    public String apply(String input) {
        return input.substring(0, Math.min(start, input.length())) + text;
    }
}
