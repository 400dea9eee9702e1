/*
 * Validated player action; type and player ID must be non-null, the type must not be blank, and the
 * data map is copied, so a null map, key or value throws.
 */
package io.github.drarevex.gamecraft.api;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * One action a player takes in a session, passed to the module.
 */
public record GameAction(String type, UUID playerId, Map<String, String> data) {

    public GameAction {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(playerId, "playerId");
        data = Map.copyOf(data);
        if (type.isBlank()) {
            throw new IllegalArgumentException("Action type must not be blank");
        }
    }
}
