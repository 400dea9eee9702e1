/*
 * Stand-in for LuckPerms' cached data of a user: its permission data.
 */
package net.luckperms.api.cacheddata;

public interface CachedDataManager {
    CachedPermissionData getPermissionData();
}
