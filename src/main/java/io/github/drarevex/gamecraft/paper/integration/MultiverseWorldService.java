/*
 * Detects Multiverse-Core once, telling its newer and older APIs apart by which main class exists,
 * and reads world aliases through reflection for messages and policy checks. World policy is
 * rebuilt from config on every check and passed to WorldPolicyRules.evaluate with the world name,
 * alias, environment and game id. A world load resyncs furniture for mod-ready players in that
 * world, and a world change during an in-progress session ends that session. No Multiverse type is
 * referenced at compile time, so every alias lookup falls back to the plain world name on failure.
 */
package io.github.drarevex.gamecraft.paper.integration;

import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.mod.compat.WorldPolicyRules;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;

/**
 * World aliases via Multiverse-Core, configurable world policy checks, and ending matches
 * when a player leaves the match world.
 */
public final class MultiverseWorldService implements Listener {
    private final GameCraftPlugin plugin;
    /** 0 = not detected; 4 = v4 API; 5 = v5 API */
    private final int multiverseApiVersion;

    public MultiverseWorldService(GameCraftPlugin plugin) {
        this.plugin = plugin;
        // Detection runs before the listeners are registered, so the handlers always see the final
        // version value.
        this.multiverseApiVersion = detectMultiverse();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        if (multiverseApiVersion > 0) {
            plugin.getLogger().info("Multiverse-Core v" + multiverseApiVersion + " detected; world alias & dynamic world-load hooks enabled.");
        }
    }

    public boolean isMultiverseHooked() {
        return multiverseApiVersion > 0;
    }

    public int multiverseMajorVersion() {
        return multiverseApiVersion;
    }

    private int detectMultiverse() {
        // A config switch turns detection off entirely, which makes every alias fall back to the
        // world name.
        if (!plugin.getConfig().getBoolean("integrations.multiverse.enabled", true)) {
            return 0;
        }
        Plugin mv = Bukkit.getPluginManager().getPlugin("Multiverse-Core");
        if (mv == null || !mv.isEnabled()) {
            return 0;
        }
        ClassLoader cl = mv.getClass().getClassLoader();
        try {
            // The newer API class is tried first, and the older class is only looked for when it
            // is missing; both are loaded without initialisation.
            Class.forName("org.mvplugins.multiverse.core.MultiverseCoreApi", false, cl);
            return 5;
        } catch (ClassNotFoundException ignored) {
            try {
                Class.forName("com.onarandombox.MultiverseCore.MultiverseCore", false, cl);
                return 4;
            } catch (ClassNotFoundException ignored2) {
                return 0;
            }
        }
    }

    /** Human-readable name for chat and rules (MV alias when available). */
    public String worldAlias(World world) {
        if (world == null) {
            return "";
        }
        // Aliases can be turned off in config separately from detection.
        if (!plugin.getConfig().getBoolean("worlds.use-multiverse-aliases", true) || multiverseApiVersion == 0) {
            return world.getName();
        }
        Plugin mv = Bukkit.getPluginManager().getPlugin("Multiverse-Core");
        if (mv == null || !mv.isEnabled()) {
            return world.getName();
        }
        try {
            ClassLoader cl = mv.getClass().getClassLoader();
            // On the newer API, the world manager returns an option-like wrapper, and the alias is
            // only read when isDefined reports true.
            if (multiverseApiVersion == 5) {
                Class<?> apiClass = Class.forName("org.mvplugins.multiverse.core.MultiverseCoreApi", false, cl);
                Object api = apiClass.getMethod("get").invoke(null);
                Object wm = api == null ? null : api.getClass().getMethod("getWorldManager").invoke(api);
                Object optWorld = wm == null
                        ? null
                        : wm.getClass().getMethod("getWorld", String.class).invoke(wm, world.getName());
                if (optWorld != null) {
                    Method isDefined = optWorld.getClass().getMethod("isDefined");
                    if (Boolean.TRUE.equals(isDefined.invoke(optWorld))) {
                        Object mvWorld = optWorld.getClass().getMethod("get").invoke(optWorld);
                        Object alias = mvWorld == null ? null : mvWorld.getClass().getMethod("getAlias").invoke(mvWorld);
                        if (alias instanceof String s && !s.isBlank()) {
                            return stripFormatting(s);
                        }
                    }
                }
            } else if (multiverseApiVersion == 4) {
                // On the older API, the world manager comes from the plugin instance and is
                // queried by World object rather than by name.
                Object wm = mv.getClass().getMethod("getMVWorldManager").invoke(mv);
                Object mvWorld = wm == null ? null : wm.getClass().getMethod("getMVWorld", World.class).invoke(wm, world);
                Object alias = mvWorld == null ? null : mvWorld.getClass().getMethod("getAlias").invoke(mvWorld);
                if (alias instanceof String s && !s.isBlank()) {
                    return stripFormatting(s);
                }
            }
        } catch (Throwable ignored) {
        }
        // A missing world, a blank alias or any reflective failure ends here. Throwable is caught
        // above, so even linkage errors fall back to the Bukkit world name.
        return world.getName();
    }

    public WorldPolicyRules.Config currentPolicy() {
        var cfg = plugin.getConfig();
        // Any mode other than "whitelist" (case-insensitive), including a missing key, means
        // blacklist mode.
        boolean whitelist = "whitelist".equalsIgnoreCase(cfg.getString("worlds.mode", "blacklist"));
        List<String> allowed = cfg.getStringList("worlds.allowed-worlds");
        List<String> blocked = cfg.getStringList("worlds.blocked-worlds");
        boolean allowNether = cfg.getBoolean("worlds.allow-nether", true);
        boolean allowEnd = cfg.getBoolean("worlds.allow-end", true);
        // Built fresh on every call, so config reloads apply to the next check.
        Map<String, List<String>> perGame = new HashMap<>();
        var section = cfg.getConfigurationSection("worlds.per-game-worlds");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Game keys are lower-cased; their world lists are kept as written.
                perGame.put(key.toLowerCase(Locale.ROOT), section.getStringList(key));
            }
        }
        return new WorldPolicyRules.Config(whitelist, allowed, blocked, allowNether, allowEnd, perGame);
    }

    public WorldPolicyRules.Decision checkWorld(World world, String gameId) {
        if (world == null) {
            // A null world is allowed rather than rejected.
            return WorldPolicyRules.Decision.ALLOWED;
        }
        String alias = worldAlias(world);
        // The environment is passed as the enum constant name, such as NORMAL or NETHER.
        String env = world.getEnvironment().name();
        return WorldPolicyRules.evaluate(currentPolicy(), world.getName(), alias, env, gameId);
    }

    public WorldPolicyRules.Decision checkPlayerWorld(Player player, String gameId) {
        if (player == null) {
            return WorldPolicyRules.Decision.ALLOWED;
        }
        // With LuckPerms present, its answer is final, because the Bukkit permission check only
        // runs when luckPerms() is null.
        if (plugin.luckPerms() != null && plugin.luckPerms().hasPermission(player, "gamecraft.bypass.world")) {
            return WorldPolicyRules.Decision.ALLOWED;
        }
        if (plugin.luckPerms() == null && player.hasPermission("gamecraft.bypass.world")) {
            return WorldPolicyRules.Decision.ALLOWED;
        }
        return checkWorld(player.getWorld(), gameId);
    }

    /** Syncs furniture to mod-ready players in a freshly loaded world. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent event) {
        if (!plugin.getConfig().getBoolean("worlds.sync-furniture-on-world-load", true)) {
            return;
        }
        if (plugin.furniture() == null) {
            return;
        }
        World loaded = event.getWorld();
        // Only players already in the world at load time whose client mod reports ready get a
        // sync.
        for (Player p : loaded.getPlayers()) {
            if (plugin.boardService() != null && plugin.boardService().isClientModReady(p.getUniqueId())) {
                plugin.furniture().sync(p);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        // MONITOR priority runs after all other listeners of this event.
        if (!plugin.getConfig().getBoolean("worlds.end-match-on-world-change", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (plugin.services() == null || plugin.services().sessions() == null) {
            return;
        }
        GameSession active = plugin.services().sessions().getPlayerSession(player.getUniqueId())
                .filter(s -> s.state() == GameSessionState.IN_PROGRESS)
                .orElse(null);
        if (active == null) {
            return;
        }
        // Changing worlds is fine as long as the player ends up back in the session's origin
        // world.
        if (active.origin().worldId().equals(player.getWorld().getUID())) {
            return;
        }
        // A winner is set only in a two-player session against another person, and it is the
        // player who stayed. A computer opponent or three or more players give end(null).
        UUID winner = active.players().size() == 2 && !active.isComputerOpponent()
                ? active.players().stream().filter(id -> !id.equals(player.getUniqueId())).findFirst().orElse(null)
                : null;
        // The player name and alias are escaped because the broadcast text is parsed as
        // MiniMessage.
        active.broadcastMessage("<yellow>" + MiniMessage.miniMessage().escapeTags(player.getName())
                + " left the match world (" + MiniMessage.miniMessage().escapeTags(worldAlias(player.getWorld())) + ").</yellow>");
        active.end(winner);
    }

    private static String stripFormatting(String raw) {
        // Removes two-character § or & color and format codes case-insensitively, including x,
        // then trims.
        return raw.replaceAll("(?i)[§&][0-9A-FK-ORX]", "").trim();
    }
}
