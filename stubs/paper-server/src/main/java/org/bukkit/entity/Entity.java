/*
 * Stand-in for Bukkit's Entity: an id, a location and its own scheduler, whose tasks are retired
 * once the entity is removed.
 */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uuid;
    private Location location;
    private volatile boolean valid = true;
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private volatile Entity vehicle;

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

    public void remove() {
        valid = false;
        Bukkit.getOnlinePlayers().stream().filter(p -> p.getVehicle() == this).forEach(Entity::leaveVehicle);
    }

    public Entity getVehicle() { return vehicle; }

    /** The passenger now rides this entity (leaving any other first). */
    public boolean addPassenger(Entity passenger) {
        if (!valid || passenger == this) return false;
        passenger.leaveVehicle();
        passenger.vehicle = this;
        passenger.moveTo(getLocation());
        if (passenger instanceof Player p) p.view.line("[riding] " + this);
        return true;
    }

    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        vehicle = null;
        if (this instanceof Player p) p.view.line("[dismounted]");
        return true;
    }
}
