/*
 * Reaches the LuckPerms API through reflection alone, so this code loads and runs when that plugin
 * is absent. api() resolves the provider once and caches it with the Method handles for the lookup
 * chain. Every public query calls api() first, then walks user manager, user, cached data and
 * permission data. Any null link or thrown error becomes an "unknown" result: null, the caller's
 * fallback, or an empty string.
 */
package io.github.drarevex.gamecraft.mod.compat;

import java.lang.reflect.Method;
import java.util.UUID;

public final class ModLuckPermsBridge {
    /**
     * Set to true once a class or method is found missing. Nothing resets it, so later calls
     * return null without trying the lookup again.
     */
    private static volatile boolean missingClass = false;
    private static volatile Object luckPermsApi;
    /**
     * These handles are written by api() before luckPermsApi is published. The queries only use
     * them after api() has returned non-null.
     */
    private static volatile Method getUserManagerMethod;
    private static volatile Method getUserMethod;
    private static volatile Method getCachedDataMethod;
    private static volatile Method getPermissionDataMethod;
    private static volatile Method checkPermissionMethod;
    private static volatile Method getPrimaryGroupMethod;

    private ModLuckPermsBridge() {}

    public static boolean isAvailable() {
        return api() != null;
    }

    private static Object api() {
        Object cached = luckPermsApi;
        if (cached != null) return cached;
        if (missingClass) return null;
        try {
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            ClassLoader lpCl = provider.getClassLoader();
            Object resolved = provider.getMethod("get").invoke(null);
            // A null provider result is neither cached nor latched, so the next call tries again.
            if (resolved == null) return null;
            // The interfaces are loaded through the provider's own class loader, so they are the
            // same classes the API object implements. Taking the methods from these public
            // interfaces, not from the object's runtime class, lets invoke work whatever
            // implementation class is behind them.
            Class<?> lpInterface = Class.forName("net.luckperms.api.LuckPerms", false, lpCl);
            Class<?> umInterface = Class.forName("net.luckperms.api.model.user.UserManager", false, lpCl);
            Class<?> userInterface = Class.forName("net.luckperms.api.model.user.User", false, lpCl);
            Class<?> cachedInterface = Class.forName("net.luckperms.api.cacheddata.CachedDataManager", false, lpCl);
            Class<?> permInterface = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData", false, lpCl);
            getUserManagerMethod = lpInterface.getMethod("getUserManager");
            getUserMethod = umInterface.getMethod("getUser", UUID.class);
            getCachedDataMethod = userInterface.getMethod("getCachedData");
            getPermissionDataMethod = cachedInterface.getMethod("getPermissionData");
            checkPermissionMethod = permInterface.getMethod("checkPermission", String.class);
            getPrimaryGroupMethod = userInterface.getMethod("getPrimaryGroup");
            luckPermsApi = resolved;
            return resolved;
        } catch (ClassNotFoundException | NoClassDefFoundError | NoSuchMethodException ignored) {
            missingClass = true;
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Проверка права. Возвращает {@code Boolean.TRUE}/{@code Boolean.FALSE}, если LP отдал
     * детерминированный ответ, или {@code null}, если LP не установлен / пользователь
     * не загружен / ответ не определён. Читает только cached permission data.
     */
    public static Boolean checkCachedPermission(UUID playerId, String node) {
        if (playerId == null || node == null || node.isBlank()) return null;
        Object lp = api();
        if (lp == null) return null;
        try {
            Object userManager = getUserManagerMethod.invoke(lp);
            if (userManager == null) return null;
            Object user = getUserMethod.invoke(userManager, playerId);
            if (user == null) return null;
            Object cachedData = getCachedDataMethod.invoke(user);
            if (cachedData == null) return null;
            Object permData = getPermissionDataMethod.invoke(cachedData);
            if (permData == null) return null;
            Object tristate = checkPermissionMethod.invoke(permData, node);
            if (tristate == null) return null;
            // The tristate is matched by its name: TRUE gives Boolean.TRUE, FALSE gives
            // Boolean.FALSE, and any other name yields null.
            String name = tristate.toString();
            if ("TRUE".equalsIgnoreCase(name)) return Boolean.TRUE;
            if ("FALSE".equalsIgnoreCase(name)) return Boolean.FALSE;
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean hasPermission(UUID playerId, String node, boolean fallbackDefault) {
        // Example: if LuckPerms is absent or gives no answer for the node, hasPermission(id, node,
        // true) returns true and hasPermission(id, node, false) returns false.
        Boolean cached = checkCachedPermission(playerId, node);
        return cached != null ? cached : fallbackDefault;
    }

    /**
     * Первичная LuckPerms-группа игрока либо пустая строка, если LP или пользователь
     * недоступны.
     */
    public static String primaryGroup(UUID playerId) {
        if (playerId == null) return "";
        Object lp = api();
        if (lp == null) return "";
        try {
            Object userManager = getUserManagerMethod.invoke(lp);
            // A null user manager is treated the same as an unloaded user.
            Object user = userManager == null ? null : getUserMethod.invoke(userManager, playerId);
            if (user == null) return "";
            Object res = getPrimaryGroupMethod.invoke(user);
            return res == null ? "" : res.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
