/*
 * Bridges GameCraft to LuckPerms entirely through reflection, so nothing here links against
 * LuckPerms at compile time. The constructor looks up the LuckPerms service and caches method
 * handles, then optionally registers a dynamic-proxy context calculator that reports each player's
 * live session, display mode and match-chat state. Permission checks ask LuckPerms' cached data
 * first and fall back to Bukkit's own permission lookup whenever LuckPerms has no definite answer.
 * The hooked flag, API object and context manager are shared state set during construction and
 * cleared by close, and every public method quietly falls back when they are absent.
 */
package io.github.drarevex.gamecraft.paper.integration;

import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * LuckPerms bridge.
 *
 * Registers a real {@code ContextCalculator} with the LuckPerms
 * ContextManager via dynamic proxy. Player contexts include:
 *   gamecraft:in-game       (boolean)
 *   gamecraft:game          (module id, lowercase)
 *   gamecraft:mode          (2d | 3d | bedrock)
 *   gamecraft:in-match-chat (boolean)
 *
 * All LuckPerms calls reflect against cached handles so the plugin builds and
 * runs without LuckPerms installed.
 */
public final class LuckPermsService implements AutoCloseable {

    /** Module ids whose context value will be advertised to the LP proxy. */
    private static final List<String> KNOWN_GAMES = List.of(
            "chess", "checkers", "ludo", "chinese-checkers", "monopoly", "uno", "solitaire", "sudoku");

    /**
     * Only read from; all plugin services reached through it may be null, and every caller checks
     * for that.
     */
    private final GameCraftPlugin plugin;
    /**
     * Set only when a provider was found; close resets it, which turns the cached permission path
     * off.
     */
    private Object luckPermsApi;
    /**
     * Non-null only after a calculator was registered, so close and signalContextUpdate act only
     * in that case.
     */
    private Object contextManager;
    private Object registeredCalculator;

    // Cached reflection handles
    private java.lang.reflect.Method getContextManagerMethod;
    private java.lang.reflect.Method getUserManagerMethod;
    private java.lang.reflect.Method registerCalculatorMethod;
    private java.lang.reflect.Method unregisterCalculatorMethod;
    private java.lang.reflect.Method signalContextUpdateMethod;
    private java.lang.reflect.Method getUserMethod;
    private java.lang.reflect.Method getCachedDataMethod;
    private java.lang.reflect.Method getPermissionDataMethod;
    private java.lang.reflect.Method checkPermissionMethod;
    private java.lang.reflect.Method getPrimaryGroupMethod;
    /**
     * True once every method handle resolved, before calculator registration, so cached permission
     * checks work even if the calculator step fails.
     */
    private boolean hooked;

    /**
     * Integration is on unless the config says otherwise; when disabled, every handle stays null
     * and all checks use Bukkit permissions.
     */
    public LuckPermsService(GameCraftPlugin plugin) {
        this.plugin = plugin;
        if (plugin.getConfig().getBoolean("integrations.luckperms.enabled", true)) {
            initLuckPerms();
        }
    }

    public boolean isHooked() {
        return hooked;
    }

    private void initLuckPerms() {
        Plugin lpPlugin = Bukkit.getPluginManager().getPlugin("LuckPerms");
        // A LuckPerms plugin that is installed but not enabled is treated the same as a missing
        // one.
        if (lpPlugin == null || !lpPlugin.isEnabled()) return;
        try {
            // The classes are resolved through LuckPerms' own class loader because this plugin
            // cannot see them directly; passing false loads them without running static
            // initialisers.
            ClassLoader cl = lpPlugin.getClass().getClassLoader();
            Class<?> apiClass = Class.forName("net.luckperms.api.LuckPerms", false, cl);
            // The services manager is queried with the resolved class, so the provider returned is
            // LuckPerms' own API object.
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(apiClass);
            if (rsp == null) return;
            luckPermsApi = rsp.getProvider();
            if (luckPermsApi == null) return;

            Class<?> cmInterface = Class.forName("net.luckperms.api.context.ContextManager", false, cl);
            Class<?> calcIface = Class.forName("net.luckperms.api.context.ContextCalculator", false, cl);
            Class<?> umInterface = Class.forName("net.luckperms.api.model.user.UserManager", false, cl);
            Class<?> userInterface = Class.forName("net.luckperms.api.model.user.User", false, cl);
            Class<?> cachedInterface = Class.forName("net.luckperms.api.cacheddata.CachedDataManager", false, cl);
            Class<?> permInterface = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData", false, cl);

            // Every handle is resolved here in one pass, so a missing method aborts the whole hook
            // before hooked is set.
            getContextManagerMethod = apiClass.getMethod("getContextManager");
            getUserManagerMethod = apiClass.getMethod("getUserManager");
            registerCalculatorMethod = cmInterface.getMethod("registerCalculator", calcIface);
            unregisterCalculatorMethod = cmInterface.getMethod("unregisterCalculator", calcIface);
            signalContextUpdateMethod = cmInterface.getMethod("signalContextUpdate", Object.class);
            getUserMethod = umInterface.getMethod("getUser", UUID.class);
            getCachedDataMethod = userInterface.getMethod("getCachedData");
            getPermissionDataMethod = cachedInterface.getMethod("getPermissionData");
            checkPermissionMethod = permInterface.getMethod("checkPermission", String.class);
            getPrimaryGroupMethod = userInterface.getMethod("getPrimaryGroup");

            hooked = true;

            // Context registration has its own switch; turning it off still leaves the cached
            // permission checks active.
            if (plugin.getConfig().getBoolean("integrations.luckperms.register-contexts", true)) {
                registerContextCalculator(cl, calcIface);
            }

            plugin.getLogger().info("LuckPerms detected; cached permission optimization"
                    + (registeredCalculator != null ? " and live ContextCalculator" : "") + " enabled.");
        } catch (Throwable ex) {
            plugin.getLogger().warning("LuckPerms detected, but integration could not initialize: " + ex.getMessage());
        }
    }

    /**
     * Builds a ContextCalculator proxy whose handler dispatches by method name, then registers it
     * with the context manager. Any failure is logged at fine level and leaves contextManager
     * null.
     */
    private void registerContextCalculator(ClassLoader cl, Class<?> calcIface) {
        try {
            Class<?> consumerIface = Class.forName("net.luckperms.api.context.ContextConsumer", false, cl);
            final java.lang.reflect.Method acceptMethod =
                    consumerIface.getMethod("accept", String.class, String.class);
            Class<?> immCtxSetClass = Class.forName("net.luckperms.api.context.ImmutableContextSet", false, cl);
            Class<?> builderIface =
                    Class.forName("net.luckperms.api.context.ImmutableContextSet$Builder", false, cl);
            final java.lang.reflect.Method builderMethod = immCtxSetClass.getMethod("builder");
            final java.lang.reflect.Method addMethod = builderIface.getMethod("add", String.class, String.class);
            final java.lang.reflect.Method buildMethod = builderIface.getMethod("build");

            java.lang.reflect.InvocationHandler handler = (proxy, method, args) -> {
                String name = method.getName();
                // calculate receives a target and a consumer; only Player targets get contexts,
                // and other targets get none.
                if ("calculate".equals(name) && args != null && args.length == 2) {
                    if (args[0] instanceof Player player) {
                        Object consumer = args[1];
                        // Each key and value pair from pushPlayerContexts is forwarded to the
                        // consumer's accept, and one failing pair does not stop the rest.
                        pushPlayerContexts(player, (k, v) -> {
                            try {
                                acceptMethod.invoke(consumer, k, v);
                            } catch (Throwable ignored) {
                                // best effort
                            }
                        });
                    }
                    return null;
                }
                // Returns a set holding every value this calculator can ever emit, so LuckPerms
                // can offer them, for example in editor suggestions; game values come only from
                // KNOWN_GAMES, so a module outside that list is reported by calculate but not
                // advertised.
                if ("estimatePotentialContexts".equals(name)) {
                    Object builder = builderMethod.invoke(null);
                    // Advertise every possible context value.
                    addMethod.invoke(builder, "gamecraft:in-game", "true");
                    addMethod.invoke(builder, "gamecraft:in-game", "false");
                    addMethod.invoke(builder, "gamecraft:in-match-chat", "true");
                    addMethod.invoke(builder, "gamecraft:in-match-chat", "false");
                    addMethod.invoke(builder, "gamecraft:mode", "2d");
                    addMethod.invoke(builder, "gamecraft:mode", "3d");
                    addMethod.invoke(builder, "gamecraft:mode", "bedrock");
                    for (String g : KNOWN_GAMES) {
                        addMethod.invoke(builder, "gamecraft:game", g);
                    }
                    return buildMethod.invoke(builder);
                }
                // Identity equality and hash code make the proxy equal only to itself, which lets
                // unregisterCalculator later find the exact instance that was registered.
                if ("equals".equals(name) && args != null && args.length == 1) {
                    return proxy == args[0];
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                }
                if ("toString".equals(name)) {
                    return "GameCraftLuckPermsContextCalculator";
                }
                return null;
            };

            Object calculator = Proxy.newProxyInstance(cl, new Class<?>[]{calcIface}, handler);
            // Both fields are stored only after a registration call that did not throw, so close
            // never unregisters a calculator that was never added.
            Object cm = getContextManagerMethod.invoke(luckPermsApi);
            if (cm != null) {
                registerCalculatorMethod.invoke(cm, calculator);
                contextManager = cm;
                registeredCalculator = calculator;
            }
        } catch (Throwable ex) {
            plugin.getLogger().fine("Could not register LuckPerms ContextCalculator: "
                    + ex.getMessage());
        }
    }

    /** Push the live GameCraft state for this player as LuckPerms contexts. */
    private void pushPlayerContexts(Player player, java.util.function.BiConsumer<String, String> out) {
        // Contexts are computed fresh on every call from live services; nothing is cached here.
        UUID id = player.getUniqueId();
        // Only a session in the IN_PROGRESS state counts, so a player in a session that has not
        // started or has ended reports in-game false.
        GameSession active = plugin.services() != null && plugin.services().sessions() != null
                ? plugin.services().sessions().getPlayerSession(id)
                        .filter(s -> s.state() == GameSessionState.IN_PROGRESS)
                        .orElse(null)
                : null;
        out.accept("gamecraft:in-game", Boolean.toString(active != null));
        // gamecraft:game is emitted only while in game; a module id such as "Chess" is sent as
        // "chess".
        if (active != null) {
            out.accept("gamecraft:game", active.moduleId().toLowerCase(Locale.ROOT));
        }
        // Mode precedence is bedrock, then 2d, then 3d: a Bedrock player who also uses 2D mode
        // still reports bedrock, and a missing bridge or board service counts as false.
        boolean bedrock = plugin.bedrockBridge() != null
                && plugin.bedrockBridge().isBedrockPlayer(id);
        boolean is2D = plugin.boardService() != null
                && plugin.boardService().uses2DMode(id);
        out.accept("gamecraft:mode",
                bedrock ? "bedrock" : is2D ? "2d" : "3d");
        boolean inMatchChat = plugin.matchChatService() != null
                && plugin.matchChatService().isInMatchChat(id);
        out.accept("gamecraft:in-match-chat", Boolean.toString(inMatchChat));
    }

    /** Force LuckPerms to refresh the cached contexts for this player. */
    public void signalContextUpdate(Player player) {
        // Does nothing unless a calculator was registered; LuckPerms then recomputes this player's
        // contexts through the proxy's calculate.
        if (!hooked || contextManager == null || signalContextUpdateMethod == null) return;
        if (player == null) return;
        try {
            signalContextUpdateMethod.invoke(contextManager, player);
        } catch (Throwable ignored) {
            // best effort
        }
    }

    /** Permission check that prefers LuckPerms cached permission data when available. */
    public boolean hasPermission(CommandSender sender, String node) {
        // Null senders, null nodes and blank nodes are always denied.
        if (sender == null || node == null || node.isBlank()) return false;
        // Non-player senders such as the console never reach LuckPerms.
        if (!(sender instanceof Player player)) {
            return sender.hasPermission(node);
        }
        if (hooked && plugin.getConfig().getBoolean("integrations.luckperms.optimize-permission-checks", true)) {
            Boolean lp = checkLuckPermsCached(player.getUniqueId(), node);
            // A null result means LuckPerms had no definite answer or the lookup failed, so the
            // check falls through to Bukkit.
            if (lp != null) return lp;
        }
        return player.hasPermission(node);
    }

    /** Specific helper for "can this player play this game id". */
    public boolean canPlayGame(Player player, String gameId) {
        if (player == null) return false;
        if (!hasPermission(player, "gamecraft.use")) return false;
        // With gamecraft.use granted, a null or blank game id means any game, so only the base
        // permission applies.
        if (gameId == null || gameId.isBlank()) return true;
        // For gameId "Chess" the node is "gamecraft.play.chess".
        String specific = "gamecraft.play." + gameId.toLowerCase(Locale.ROOT);
        if (hooked && plugin.getConfig().getBoolean("integrations.luckperms.optimize-permission-checks", true)) {
            // A definite answer on the specific node wins even over the wildcard, so an explicit
            // false on gamecraft.play.chess denies even when gamecraft.play.* is true.
            Boolean explicit = checkLuckPermsCached(player.getUniqueId(), specific);
            if (explicit != null) return explicit;
            // Also check wildcard
            Boolean wild = checkLuckPermsCached(player.getUniqueId(), "gamecraft.play.*");
            if (wild != null) return wild;
        }
        // The Bukkit fallback keeps the same order: an explicitly set specific node decides, and
        // otherwise the wildcard does.
        if (player.isPermissionSet(specific)) return player.hasPermission(specific);
        return player.hasPermission("gamecraft.play.*");
    }

    /** Returns the player's primary LuckPerms group, or "" when unknown. */
    public String primaryGroup(UUID playerId) {
        // Every failure, including a user not loaded in LuckPerms, yields an empty string rather
        // than null.
        if (!hooked || luckPermsApi == null || getUserManagerMethod == null) return "";
        if (playerId == null) return "";
        try {
            Object um = getUserManagerMethod.invoke(luckPermsApi);
            Object user = um == null ? null : getUserMethod.invoke(um, playerId);
            if (user == null) return "";
            Object g = getPrimaryGroupMethod.invoke(user);
            return g == null ? "" : g.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns TRUE or FALSE for a definite LuckPerms result and null for anything else, so callers
     * can tell an unset node from an explicit denial.
     */
    private Boolean checkLuckPermsCached(UUID playerId, String node) {
        if (luckPermsApi == null || getUserManagerMethod == null) return null;
        try {
            Object um = getUserManagerMethod.invoke(luckPermsApi);
            // getUser covers only users LuckPerms already holds in memory; no load is requested,
            // so an unloaded user yields null.
            Object user = um == null ? null : getUserMethod.invoke(um, playerId);
            if (user == null) return null;
            Object cached = getCachedDataMethod.invoke(user);
            Object permData = cached == null ? null : getPermissionDataMethod.invoke(cached);
            Object tristate = permData == null ? null : checkPermissionMethod.invoke(permData, node);
            if (tristate == null) return null;
            // The tristate is compared by name, so UNDEFINED or any other value falls through to
            // null.
            String val = tristate.toString();
            if ("TRUE".equalsIgnoreCase(val)) return Boolean.TRUE;
            if ("FALSE".equalsIgnoreCase(val)) return Boolean.FALSE;
        } catch (Throwable ignored) {
            // best effort
        }
        return null;
    }

    @Override
    public void close() {
        // Unregistering is attempted only when a registration succeeded, and a failure is ignored
        // so shutdown continues.
        if (contextManager != null && registeredCalculator != null && unregisterCalculatorMethod != null) {
            try {
                unregisterCalculatorMethod.invoke(contextManager, registeredCalculator);
            } catch (Throwable ignored) {
                // best effort
            }
        }
        // All state is cleared whether or not unregistering worked; after close, permission checks
        // use only Bukkit and signalContextUpdate does nothing.
        registeredCalculator = null;
        contextManager = null;
        luckPermsApi = null;
        hooked = false;
    }
}
