/*
 * Stand-in for Multiverse-Core's world manager: a loaded world listed in its config is a
 * Multiverse world with the alias given there.
 */
package org.mvplugins.multiverse.core.world;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

public final class WorldManager {
    private final YamlConfiguration config;

    public WorldManager(YamlConfiguration config) { this.config = config; }

    public Option<MultiverseWorld> getWorld(String name) {
        boolean known = Bukkit.getWorld(name) != null && config.isConfigurationSection("worlds." + name);
        return new Option<>(known ? new MultiverseWorld(name, config.getString("worlds." + name + ".alias", "")) : null);
    }

    /** An optional value (defined or not). */
    public static final class Option<T> {
        private final T value;

        Option(T value) { this.value = value; }

        public boolean isDefined() { return value != null; }

        public T get() {
            if (value == null) throw new java.util.NoSuchElementException();
            return value;
        }
    }
}
