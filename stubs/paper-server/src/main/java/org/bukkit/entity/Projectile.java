/*
 * Stand-in for Bukkit's Projectile: an entity with the entity that shot it (or null).
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(UUID uuid, Location location, Entity shooter) {
        super(uuid, location);
        this.shooter = shooter;
    }

    public Entity getShooter() { return shooter; }
}
