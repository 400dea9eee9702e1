/*
 * Stand-in for LuckPerms' permission data: the value a user has for a node in its current contexts.
 */
package net.luckperms.api.cacheddata;

import net.luckperms.api.util.Tristate;

public interface CachedPermissionData {
    Tristate checkPermission(String permission);
}
