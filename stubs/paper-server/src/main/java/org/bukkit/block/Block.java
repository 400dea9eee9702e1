/*
 * Stand-in for Bukkit's Block: a position in a world, whose type the world keeps. Two blocks are
 * equal when they name the same position.
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public record Block(World getWorld, int getX, int getY, int getZ) {
    public Material getType() { return getWorld.typeAt(getX, getY, getZ); }

    public void setType(Material type) { getWorld.setTypeAt(getX, getY, getZ, type); }

    public Location getLocation() { return new Location(getWorld, getX, getY, getZ); }
}
