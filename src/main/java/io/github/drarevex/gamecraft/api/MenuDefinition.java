/*
 * Validated menu description; id and title must be non-null and non-blank, and the options list is
 * copied, so later changes by the caller do not show through.
 */
package io.github.drarevex.gamecraft.api;

import java.util.List;
import java.util.Objects;

/**
 * Immutable description of a player-facing menu.
 */
public record MenuDefinition(String id, String title, List<MenuOption> options) {

    public MenuDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        options = List.copyOf(options);
        if (id.isBlank() || title.isBlank()) {
            throw new IllegalArgumentException("Menu id and title must not be blank");
        }
    }
}
