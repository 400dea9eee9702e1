/*
 * Stand-in for WorldEdit's Bukkit adapter: a Bukkit location as a WorldEdit one.
 */
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static Location adapt(org.bukkit.Location l) { return new Location(l.getWorld().getName(), l.getX(), l.getY(), l.getZ()); }
}
