/*
 * Stand-in for the BetterChat plugin: each player's chat preferences (here only the country, from
 * plugins/BetterChat/config.yml, e.g. countries: { Alice: de }), held for online players in its
 * preferences cache, and the %betterchat_country_code% placeholder when PlaceholderAPI is enabled.
 */
package io.github.drarevex.gamecraft.stubs.plugins.betterchat;

import java.io.File;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class BetterChat extends JavaPlugin {
    public record Preferences(String country) {}

    public final class PreferenceCache {
        Preferences get(UUID id) {
            Player p = Bukkit.getPlayer(id);
            String country = p == null ? null : config.getString("countries." + p.getName());
            return country == null ? null : new Preferences(country);
        }
    }

    private YamlConfiguration config;
    private final PreferenceCache preferences = new PreferenceCache();

    @Override
    public void onEnable() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            PlaceholderAPI.registerExpansion("betterchat", (player, params) -> {
                Preferences prefs = params.equals("country_code") && isEnabled() ? preferences.get(player.getUniqueId()) : null;
                return prefs == null ? null : prefs.country();
            });
        }
    }

    PreferenceCache preferences() { return preferences; }
}
