/*
 * Stand-in for Bukkit's interact actions.
 */
package org.bukkit.event.block;

/**
 * Lists the player interaction kinds, and isRightClick is true only for the two right-click
 * actions.
 */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL;

    public boolean isRightClick() { return this == RIGHT_CLICK_BLOCK || this == RIGHT_CLICK_AIR; }
}
