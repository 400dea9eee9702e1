/*
 * Stand-in for Bukkit's Entity: an id, a location and its own scheduler, whose tasks are retired
 * once the entity is removed.
 */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uuid;
    private Location location;
    private volatile boolean valid = true;
    private final EntityScheduler scheduler = new EntityScheduler(this);

    public Entity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location;
    }

    public UUID getUniqueId() { return uuid; }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location to) {
        moveTo(to);
        return true;
    }

    /** Stand-in only: sets the location without any event. */
    public void moveTo(Location to) { location = to.clone(); }

    public EntityScheduler getScheduler() { return scheduler; }

    public boolean isValid() { return valid; }

    public void remove() { valid = false; }
}
