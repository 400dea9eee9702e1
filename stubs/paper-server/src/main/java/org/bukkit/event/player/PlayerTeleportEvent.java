/*
 * Stand-in for Bukkit's teleport event: a move with a cause.
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    /**
     * Five causes only; Bukkit's TeleportCause has more, such as ENDER_PEARL.
     */
    public enum TeleportCause { PLUGIN, COMMAND, NETHER_PORTAL, END_PORTAL, UNKNOWN }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }
}
