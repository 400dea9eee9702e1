/*
 * Stand-in for WorldGuard's region associable: what a region's membership is checked against.
 */
package com.sk89q.worldguard.protection.association;

import java.util.List;

public interface RegionAssociable {
    boolean isMemberOf(List<String> members);
}
