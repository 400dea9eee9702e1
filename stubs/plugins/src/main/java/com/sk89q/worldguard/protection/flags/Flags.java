/*
 * Stand-in for WorldGuard's default flags: BUILD.
 */
package com.sk89q.worldguard.protection.flags;

public final class Flags {
    public static final StateFlag BUILD = new StateFlag("build");

    private Flags() {}
}
