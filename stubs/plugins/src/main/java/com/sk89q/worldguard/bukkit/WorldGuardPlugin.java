/*
 * Stand-in for the WorldGuard plugin: cuboid regions from plugins/WorldGuard/config.yml, e.g.
 *   regions: { spawn: { world: world, min: [-20, 0, -20], max: [20, 319, 20], members: [Bob] } }
 * and an optional flag per region (build: allow | deny). Outside every region a state flag
 * allows; inside, "deny" refuses everyone, "allow" lets everyone, and unset lets members only.
 */
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuardPlugin extends JavaPlugin {
    private static volatile WorldGuardPlugin instance;
    private final List<Region> regions = new ArrayList<>();

    private record Region(String world, List<Integer> min, List<Integer> max, List<String> members, ConfigurationSection flags) {
        boolean contains(Location l) {
            return l.world().equals(world) && in(l.x(), 0) && in(l.y(), 1) && in(l.z(), 2);
        }

        private boolean in(double v, int axis) { return v >= min.get(axis) && v < max.get(axis) + 1; }
    }

    /** A player as WorldGuard sees it. */
    public record LocalPlayer(String name) implements RegionAssociable {
        @Override public boolean isMemberOf(List<String> members) { return members.contains(name); }
    }

    public static WorldGuardPlugin inst() { return instance; }

    @Override
    public void onEnable() {
        ConfigurationSection all = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")).getConfigurationSection("regions");
        if (all != null) {
            for (String name : all.getKeys(false)) {
                ConfigurationSection r = all.getConfigurationSection(name);
                regions.add(new Region(r.getString("world", "world"), ints(r, "min"), ints(r, "max"), r.getStringList("members"), r));
            }
        }
        instance = this;
    }

    private static List<Integer> ints(ConfigurationSection s, String key) {
        return s.getList(key).stream().map(v -> ((Number) v).intValue()).toList();
    }

    public LocalPlayer wrapPlayer(Player player) { return new LocalPlayer(player.getName()); }

    public boolean allows(Location location, RegionAssociable subject, StateFlag flag) {
        for (Region r : regions) {
            if (!r.contains(location)) continue;
            String value = r.flags().getString(flag.name(), "");
            if (value.equals("deny") || value.isEmpty() && !subject.isMemberOf(r.members())) return false;
        }
        return true;
    }
}
