/*
 * Collects GameCraft usage statistics and reports them to bStats as pie charts. The constructor
 * starts a Metrics instance and registers every chart once. Some charts are computed fresh at each
 * collection from plugin services and config. Others read the three match counters, which
 * recordMatchStarted fills during play and drainCounters empties when bStats asks for them. The
 * static classifiers turn raw ids and config strings into the fixed labels the charts show, and
 * close shuts Metrics down once.
 */
package io.github.drarevex.gamecraft.paper.integration;

import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.internal.bstats.bukkit.Metrics;
import io.github.drarevex.gamecraft.internal.bstats.charts.AdvancedPie;
import io.github.drarevex.gamecraft.internal.bstats.charts.SimplePie;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;

public final class BStatsMetricsService implements AutoCloseable {

    public static final int BSTATS_PLUGIN_ID = 35705;

    public static final String CHART_LOADED_GAMES = "loaded_games";
    public static final String CHART_MATCHES_BY_GAME = "matches_by_game";
    public static final String CHART_PLAYER_MODES = "player_modes";
    public static final String CHART_MATCH_TYPES = "match_types";
    public static final String CHART_INTEGRATIONS = "integrations";
    public static final String CHART_STORAGE_TYPE = "storage_type";
    public static final String CHART_GAMEPLAY_MODE = "gameplay_mode";
    public static final String CHART_PROXY_TYPE = "proxy_type";
    public static final String CHART_RESOURCE_PACK_SOURCE = "resource_pack_source";

    private final GameCraftPlugin plugin;
    /**
     * Counters are keyed by chart label and are shared between recordMatchStarted and the chart
     * suppliers. ConcurrentHashMap with AtomicInteger values lets recording and collection overlap
     * without a lock.
     */
    private final Map<String, AtomicInteger> matchesByGame = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> playerModes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> matchTypes = new ConcurrentHashMap<>();
    /**
     * This stays null when the Metrics constructor throws, and is reset to null by close, which
     * checks it before shutting down.
     */
    private Metrics metrics;

    public BStatsMetricsService(GameCraftPlugin plugin) {
        this.plugin = plugin;
        start();
    }

    private void start() {
        try {
            // Failure here is contained, so the plugin keeps running without metrics. If
            // registerCharts throws after the constructor succeeded, the instance stays assigned
            // and close still shuts it down.
            metrics = new Metrics(plugin, BSTATS_PLUGIN_ID);
            registerCharts(metrics);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not initialize bStats metrics: " + exception.getMessage());
        }
    }

    private void registerCharts(final Metrics m) {
        m.addCustomChart(new AdvancedPie(CHART_LOADED_GAMES, this::collectLoadedGames));
        // These three charts drain their counters, so each report carries only the matches
        // recorded since the previous collection, not running totals.
        m.addCustomChart(new AdvancedPie(CHART_MATCHES_BY_GAME, () -> drainCounters(matchesByGame)));
        m.addCustomChart(new AdvancedPie(CHART_PLAYER_MODES, () -> drainCounters(playerModes)));
        m.addCustomChart(new AdvancedPie(CHART_MATCH_TYPES, () -> drainCounters(matchTypes)));
        m.addCustomChart(new AdvancedPie(CHART_INTEGRATIONS, this::collectIntegrations));
        // A missing storage service is reported as SQLite, the same as a non-MariaDB backend.
        m.addCustomChart(new SimplePie(
                CHART_STORAGE_TYPE,
                () -> plugin.storage() != null && plugin.storage().isMariaDb() ? "MariaDB" : "SQLite"));
        // Config values are read inside the supplier, so they are taken at collection time rather
        // than at registration, with the shown defaults when a key is absent.
        m.addCustomChart(new SimplePie(CHART_GAMEPLAY_MODE, () -> classifyGameplayMode(
                plugin.getConfig().getBoolean("gameplay.enable-2d-mode", true),
                plugin.getConfig().getString("gameplay.default-modded-mode", "3d"))));
        m.addCustomChart(new SimplePie(CHART_PROXY_TYPE, () -> classifyProxyType(
                plugin.getConfig().getString("proxy.type", "none"))));
        m.addCustomChart(new SimplePie(
                CHART_RESOURCE_PACK_SOURCE,
                () -> classifyResourcePackSource(
                        plugin.getConfig().getBoolean("resource-pack.enabled", true),
                        plugin.getConfig().getString("resource-pack.source", "manifest"))));
    }

    public void recordMatchStarted(
            final String moduleId,
            final List<UUID> humanPlayers,
            final boolean computerOpponent,
            final int totalPlayers) {
        // Each match adds one to its game label and one to its match type, then one player-mode
        // count per human. For example, a chess match with two humans gives Chess +1, Multiplayer
        // (PvP) +1 and two player-mode counts.
        increment(matchesByGame, canonicalGameLabel(moduleId));
        // A null player list counts as zero humans and adds no player-mode entries.
        increment(matchTypes, classifyMatchType(
                humanPlayers == null ? 0 : humanPlayers.size(),
                computerOpponent,
                totalPlayers));
        if (humanPlayers != null) {
            for (UUID playerId : humanPlayers) {
                increment(playerModes, resolvePlayerModeLabel(playerId));
            }
        }
    }

    private String resolvePlayerModeLabel(final UUID playerId) {
        // Checks run in priority order, so a Bedrock player is never counted as Via or modded even
        // if those services would also match.
        if (plugin.bedrockBridge() != null && plugin.bedrockBridge().isBedrockPlayer(playerId)) {
            return "Bedrock (Geyser)";
        }
        if (plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(playerId)) {
            return "Legacy Chat (Via)";
        }
        // Without a board service both flags are false, and the player falls through to the
        // vanilla label. The 2D flag matters only when the client mod is ready.
        final boolean modded = plugin.boardService() != null
                && plugin.boardService().isClientModReady(playerId);
        final boolean is2D = plugin.boardService() != null
                && plugin.boardService().uses2DMode(playerId);
        if (modded) {
            return is2D ? "2D Mode (Modded)" : "3D Client Mod";
        }
        return "2D Dialog (Vanilla)";
    }

    private Map<String, Integer> collectLoadedGames() {
        final Map<String, Integer> map = new LinkedHashMap<>();
        if (plugin.moduleManager() != null) {
            for (GameModule module : plugin.moduleManager().loadedModules()) {
                // Every value is 1, so the chart shows presence, not counts. Modules that map to
                // the same label collapse into one entry; two unrecognised modules give a single
                // "Other" with value 1.
                map.put(canonicalGameLabel(module.descriptor().id()), 1);
            }
        }
        return map;
    }

    private Map<String, Integer> collectIntegrations() {
        final Map<String, Integer> map = new LinkedHashMap<>();
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            map.put("PlaceholderAPI", 1);
        }
        if (plugin.luckPerms() != null && plugin.luckPerms().isHooked()) {
            map.put("LuckPerms", 1);
        }
        if (plugin.viaVersion() != null) {
            if (plugin.viaVersion().isViaVersionPresent()) {
                map.put("ViaVersion", 1);
            }
            if (plugin.viaVersion().isViaBackwardsPresent()) {
                map.put("ViaBackwards", 1);
            }
            if (plugin.viaVersion().isViaRewindPresent()) {
                map.put("ViaRewind", 1);
            }
        }
        if (plugin.worldService() != null && plugin.worldService().isMultiverseHooked()) {
            map.put("Multiverse-Core", 1);
        }
        if (plugin.discordSrv() != null && plugin.discordSrv().isHooked()) {
            map.put("DiscordSRV", 1);
        }
        if (plugin.behaviorGuard() != null && plugin.behaviorGuard().isWorldGuardPresent()) {
            map.put("WorldGuard", 1);
        }
        if (plugin.matchChatService() != null && plugin.matchChatService().isVentureChatHooked()) {
            map.put("VentureChat", 1);
        }
        if (plugin.flagService() != null && plugin.flagService().isBetterChatInstalled()) {
            map.put("BetterChat", 1);
        }
        // Geyser / Floodgate counts only when the bridge is enabled in config and either plugin is
        // enabled.
        if (plugin.bedrockBridge() != null && plugin.bedrockBridge().isEnabled()
                && (Bukkit.getPluginManager().isPluginEnabled("Geyser-Spigot")
                        || Bukkit.getPluginManager().isPluginEnabled("floodgate"))) {
            map.put("Geyser / Floodgate", 1);
        }
        // Servers without any detected integration still send one slice, "Standalone".
        if (map.isEmpty()) {
            map.put("Standalone", 1);
        }
        return map;
    }

    /**
     * Null or blank keys are dropped silently. computeIfAbsent creates the counter atomically, so
     * two first increments of a new key both land on the same AtomicInteger.
     */
    static void increment(final Map<String, AtomicInteger> counters, final String key) {
        if (key == null || key.isBlank()) {
            return;
        }
        counters.computeIfAbsent(key, ignored -> new AtomicInteger()).incrementAndGet();
    }

    /**
     * Entries are never removed, only reset. For example, counters {Chess=3, Ludo=0} drain to
     * {Chess=3} and leave both at 0, so an immediate second drain returns an empty map.
     */
    static Map<String, Integer> drainCounters(final Map<String, AtomicInteger> counters) {
        final Map<String, Integer> snapshot = new LinkedHashMap<>();
        counters.forEach((key, counter) -> {
            // getAndSet reads and zeroes in one step, so an increment racing the drain lands
            // either in this snapshot or the next one and is never lost.
            final int val = counter.getAndSet(0);
            if (val > 0) {
                snapshot.put(key, val);
            }
        });
        return snapshot;
    }

    public static String canonicalGameLabel(final String moduleId) {
        if (moduleId == null || moduleId.isBlank()) {
            return "Other";
        }
        // Matching ignores case and surrounding spaces, so " Chess " becomes "Chess". Any id not
        // listed, like a null or blank one, is reported as "Other".
        return switch (moduleId.trim().toLowerCase(Locale.ROOT)) {
            case "chess" -> "Chess";
            case "checkers" -> "Checkers";
            case "ludo" -> "Ludo";
            case "chinese-checkers" -> "Chinese Checkers";
            case "monopoly" -> "Monopoly";
            case "uno" -> "UNO";
            case "solitaire" -> "Solitaire";
            case "sudoku" -> "Sudoku";
            default -> "Other";
        };
    }

    public static String classifyMatchType(
            final int humanCount,
            final boolean computerOpponent,
            final int totalPlayers) {
        // A computer opponent takes precedence over the player counts.
        if (computerOpponent) {
            return "vs Computer";
        }
        // Solo needs both counts below 2. One human with totalPlayers 1 is Solo; one human with
        // totalPlayers 2 is Multiplayer (PvP).
        if (humanCount < 2 && totalPlayers < 2) {
            return "Solo";
        }
        return "Multiplayer (PvP)";
    }

    public static String classifyGameplayMode(
            final boolean enable2D,
            final String defaultModdedMode) {
        if (!enable2D) {
            return "3D Only";
        }
        // A null setting becomes empty and so reports Default 3D. " 2D " is trimmed and compared
        // ignoring case, so it reports Default 2D.
        final String normalized = defaultModdedMode == null ? "" : defaultModdedMode.trim();
        return "2d".equalsIgnoreCase(normalized) ? "2D + 3D (Default 2D)" : "2D + 3D (Default 3D)";
    }

    public static String classifyProxyType(final String proxyTypeRaw) {
        // For example, "Waterfall " normalises to "waterfall" and reports BungeeCord. Null, empty
        // or unknown types report Standalone.
        final String norm = proxyTypeRaw == null ? "" : proxyTypeRaw.trim().toLowerCase(Locale.ROOT);
        return switch (norm) {
            case "velocity" -> "Velocity";
            case "bungeecord", "bungee", "waterfall" -> "BungeeCord";
            default -> "Standalone";
        };
    }

    public static String classifyResourcePackSource(
            final boolean enabled,
            final String sourceRaw) {
        if (!enabled) {
            return "Disabled";
        }
        // A null source falls back to "manifest", the same as the config default, so it reports
        // Manifest XML. "URL" lowercases to "url" and reports Custom URL. When the enabled flag is
        // false the source is ignored.
        final String norm = sourceRaw == null ? "manifest" : sourceRaw.trim().toLowerCase(Locale.ROOT);
        return switch (norm) {
            case "disabled", "none" -> "Disabled";
            case "self-hosted", "selfhosted" -> "Self-Hosted";
            case "custom", "url" -> "Custom URL";
            default -> "Manifest XML";
        };
    }

    @Override
    public void close() {
        // Clearing the field in finally makes a second close a no-op, even when shutdown threw.
        if (metrics != null) {
            try {
                metrics.shutdown();
            } catch (RuntimeException ignored) {
                // Failures while shutting down metrics are ignored.
            } finally {
                metrics = null;
            }
        }
    }
}
