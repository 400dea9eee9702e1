/*
 * Stand-in for Bukkit's Material: only the constants the plugin and the stand-in world use.
 */
package org.bukkit;

public enum Material {
    AIR, STONE, PAPER;

    public boolean isAir() { return this == AIR; }
}
