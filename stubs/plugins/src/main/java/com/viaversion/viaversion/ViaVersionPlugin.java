/*
 * Stand-in for the ViaVersion plugin. The stand-in server has no handshake, so the protocol each
 * client connects with comes from plugins/ViaVersion/config.yml:
 *   server-protocol: 774        # what a client not listed speaks (the server's own)
 *   players: { Steve: 47 }      # clients on another version
 */
package com.viaversion.viaversion;

import com.viaversion.viaversion.api.Via;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ViaVersionPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        int server = config.getInt("server-protocol", 774);
        Via.setAPI(id -> {
            Player p = Bukkit.getPlayer(id);
            return !isEnabled() || p == null || !p.isOnline() ? -1 : config.getInt("players." + p.getName(), server);
        });
    }

    @Override
    public void onDisable() { Via.setAPI(null); }
}
