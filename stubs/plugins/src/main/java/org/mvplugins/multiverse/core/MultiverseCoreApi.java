/*
 * Stand-in for Multiverse-Core's API entry point: its world manager, while the plugin is enabled.
 */
package org.mvplugins.multiverse.core;

import org.mvplugins.multiverse.core.world.WorldManager;

public final class MultiverseCoreApi {
    private static volatile MultiverseCoreApi instance;
    private final WorldManager worldManager;

    MultiverseCoreApi(WorldManager worldManager) { this.worldManager = worldManager; }

    static void set(MultiverseCoreApi api) { instance = api; }

    public static MultiverseCoreApi get() {
        if (instance == null) throw new IllegalStateException("Multiverse-Core is not enabled");
        return instance;
    }

    public WorldManager getWorldManager() { return worldManager; }
}
