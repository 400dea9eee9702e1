/*
 * Validated menu entry; id and title must be non-null and non-blank, and the description lines are
 * copied, so a null list or a null line throws.
 */
package io.github.drarevex.gamecraft.api;

import java.util.List;
import java.util.Objects;

/**
 * An immutable option in a GameCraft menu.
 */
public record MenuOption(String id, String title, List<String> description) {

    public MenuOption {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        description = List.copyOf(description);
        if (id.isBlank() || title.isBlank()) {
            throw new IllegalArgumentException("Menu option id and title must not be blank");
        }
    }
}
