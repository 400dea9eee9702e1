/*
 * Stand-in for WorldGuard's core: platform -> region container -> region query, whose testState
 * asks the regions of the WorldGuard plugin stand-in.
 */
package com.sk89q.worldguard;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    private final Platform platform = new Platform();

    public static WorldGuard getInstance() { return INSTANCE; }

    public Platform getPlatform() { return platform; }

    public static final class Platform {
        private final RegionContainer container = new RegionContainer();

        public RegionContainer getRegionContainer() { return container; }
    }

    public static final class RegionContainer {
        public RegionQuery createQuery() { return new RegionQuery(); }
    }

    public static final class RegionQuery {
        /** True when every flag allows the subject at the location. */
        public boolean testState(Location location, RegionAssociable subject, StateFlag... flags) {
            for (StateFlag flag : flags) {
                if (!WorldGuardPlugin.inst().allows(location, subject, flag)) return false;
            }
            return true;
        }
    }
}
