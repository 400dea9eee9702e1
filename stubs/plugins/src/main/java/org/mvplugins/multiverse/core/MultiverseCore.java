/*
 * Stand-in for the Multiverse-Core plugin (newer API): serves MultiverseCoreApi over the worlds in
 * plugins/Multiverse-Core/config.yml, e.g. worlds: { world: { alias: "&aLobby" } }.
 */
package org.mvplugins.multiverse.core;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.mvplugins.multiverse.core.world.WorldManager;

public final class MultiverseCore extends JavaPlugin {
    @Override
    public void onEnable() {
        MultiverseCoreApi.set(new MultiverseCoreApi(new WorldManager(
                YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")))));
    }

    @Override
    public void onDisable() { MultiverseCoreApi.set(null); }
}
