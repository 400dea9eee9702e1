/*
 * Stand-in for WorldGuard's state flag (allow/deny), named as in a region's settings.
 */
package com.sk89q.worldguard.protection.flags;

public record StateFlag(String name) {
}
