/*
 * Stand-in for Bukkit's ArmorStand: an entity with the flags the plugin sets on its seat markers.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    private boolean invisible;
    private boolean marker;
    private boolean persistent = true;

    public ArmorStand(UUID uuid, Location location) { super(uuid, location); }

    public void setInvisible(boolean value) { invisible = value; }

    public void setMarker(boolean value) { marker = value; }

    public void setPersistent(boolean value) { persistent = value; }

    @Override
    public String toString() {
        return "armor stand" + (marker ? " marker" : "") + (invisible ? " (invisible)" : "") + (persistent ? "" : " (not saved)") + " at " + getLocation();
    }
}
