/*
 * Host-neutral position; the world ID must be non-null.
 */
package io.github.drarevex.gamecraft.api;

import java.util.Objects;
import java.util.UUID;

/**
 * A point in a world, identified by the world's UUID.
 */
public record GameLocation(UUID worldId, double x, double y, double z) {

    public GameLocation {
        Objects.requireNonNull(worldId, "worldId");
    }
}
