/*
 * Stand-in for Bukkit's plugin interface: the members callers use on a plugin handle.
 */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    boolean isEnabled();

    FileConfiguration getConfig();

    Logger getLogger();

    File getDataFolder();

    PluginMeta getPluginMeta();

    PluginDescriptionFile getDescription();

    Server getServer();
}
