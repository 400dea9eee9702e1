/*
 * Validated module identity; id, display name and version must be non-null and non-blank, the
 * description must be non-null, and the API version must be at least 1.
 */
package io.github.drarevex.gamecraft.api;

import java.util.Objects;

/**
 * Describes a game module to the core.
 */
public record GameModuleDescriptor(String id, String displayName, String version, String description, int apiVersion) {

    public GameModuleDescriptor {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(description, "description");
        if (id.isBlank() || displayName.isBlank() || version.isBlank() || apiVersion < 1) {
            throw new IllegalArgumentException("Invalid module descriptor");
        }
    }
}
