/*
 * Picks the country flag shown next to a player's name, and keeps that country in sync between the
 * local profile store and the BetterChat plugin. Every lookup goes through resolveCountryCode. It
 * prefers the value BetterChat holds and otherwise uses the cached profile from storage. The
 * format and badge methods then turn the resolved code into MiniMessage through CountryCatalog,
 * using glyphs or fallbacks depending on the viewer. The constructor registers the instance as a
 * listener, so a profile is loaded or created on join and evicted from storage on quit.
 */
package io.github.drarevex.gamecraft.paper.integration;

import io.github.drarevex.gamecraft.mod.flag.CountryCatalog;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.storage.JdbcStorageService;

import java.lang.reflect.Method;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class BetterChatFlagService implements Listener {

    private final GameCraftPlugin plugin;
    private final JdbcStorageService storage;

    public BetterChatFlagService(GameCraftPlugin plugin, JdbcStorageService storage) {
        this.plugin = plugin;
        this.storage = storage;
        // Registering here attaches onJoin and onQuit as soon as the service is built, so no
        // separate registration call is needed.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public boolean isBetterChatInstalled() {
        Plugin bc = Bukkit.getPluginManager().getPlugin("BetterChat");
        // A plugin that is loaded but disabled counts as absent, so every BetterChat path falls
        // back to local profiles.
        return bc != null && bc.isEnabled();
    }

    public boolean flagsEnabled() {
        // The default is true, so flags stay on when the key is missing from config.
        return plugin.getConfig().getBoolean("flags.enabled", true);
    }

    public boolean useResourcePackGlyphs() {
        return plugin.getConfig().getBoolean("flags.use-glyphs", true);
    }

    /** True when resource-pack glyphs should render for this viewer. */
    public boolean supportsGlyphsFor(UUID viewerId) {
        // The checks run in order: the config switch, then Bedrock, then ViaVersion. A null viewer
        // skips both per-client checks, so it gets glyphs whenever use-glyphs is true.
        if (!useResourcePackGlyphs()) return false;
        // Each optional bridge is null-checked, so a missing integration never vetoes glyphs.
        if (viewerId != null && plugin.bedrockBridge() != null && plugin.bedrockBridge().isBedrockPlayer(viewerId)) {
            return false;
        }
        // ViaVersion-aware: clients without custom font support get no glyphs.
        if (viewerId != null && plugin.viaVersion() != null && !plugin.viaVersion().supportsCustomFonts(viewerId)) {
            return false;
        }
        return true;
    }

    /**
     * First-time players should pick a country in-game once.
     * Skipped when BetterChat is installed.
     */
    public boolean needsFirstTimeCountryPrompt(Player player) {
        if (player == null || !flagsEnabled()) return false;
        if (!plugin.getConfig().getBoolean("flags.prompt-on-first-play", true)) return false;
        if (isBetterChatInstalled()) return false;
        // No null check follows, so this relies on getCachedProfile returning a profile even for a
        // player whose join load has not finished.
        ProfileStatsStore.PlayerProfile profile =
            storage.getCachedProfile(player.getUniqueId(), player.getName());
        return !profile.countryChosen();
    }

    /** Resolve country from BetterChat (when installed) or local profile. */
    public String resolveCountryCode(UUID playerId, String fallbackName) {
        // "EARTH" is the neutral code handed back when flags are off or there is no id; callers
        // such as the Discord hook pass it straight to CountryCatalog.
        if (!flagsEnabled() || playerId == null) return "EARTH";
        if (isBetterChatInstalled()) {
            String fromBc = readBetterChatCountry(playerId);
            // A blank BetterChat value does not override the stored profile; control falls through
            // to storage.
            if (fromBc != null && !fromBc.isBlank()) {
                return CountryCatalog.normalize(fromBc);
            }
        }
        return storage.getCachedProfile(playerId, fallbackName).countryCode();
    }

    public String formatPlayerMini(UUID playerId, String playerName) {
        return formatPlayerMini(playerId, playerName, false);
    }

    /**
     * Viewer-aware format: glyph fallbacks for non-custom-font clients by viewer protocol/Bedrock.
     */
    public String formatPlayerMiniForViewer(UUID subjectId, String subjectName, UUID viewerId) {
        // A null name becomes "Player", and the name is escaped so it cannot inject MiniMessage
        // tags.
        if (!flagsEnabled()) return MiniMessageParser.escape(subjectName == null ? "Player" : subjectName);
        String code = resolveCountryCode(subjectId, subjectName);
        return CountryCatalog.formatPlayerMini(code, subjectName, supportsGlyphsFor(viewerId));
    }

    public String flagBadgeMiniForViewer(String countryCode, UUID viewerId) {
        if (!flagsEnabled()) return "";
        return CountryCatalog.flagBadgeMini(countryCode, supportsGlyphsFor(viewerId));
    }

    /** MiniMessage with flag + name. */
    public String formatPlayerMini(UUID playerId, String playerName, boolean viewerIsBedrock) {
        if (!flagsEnabled()) return MiniMessageParser.escape(playerName == null ? "Player" : playerName);
        String code = resolveCountryCode(playerId, playerName);
        // This overload ignores ViaVersion and combines only the config switch with the caller's
        // Bedrock flag; the ForViewer variants apply the full per-client check.
        return CountryCatalog.formatPlayerMini(code, playerName, useResourcePackGlyphs() && !viewerIsBedrock);
    }

    public String flagBadgeMini(String countryCode, boolean viewerIsBedrock) {
        if (!flagsEnabled()) return "";
        return CountryCatalog.flagBadgeMini(countryCode, useResourcePackGlyphs() && !viewerIsBedrock);
    }

    /** Store the normalized country for the player. */
    public void setPlayerCountry(Player player, String countryCode) {
        // The code is normalized before storing, so later profile reads return the catalog's
        // canonical form.
        String norm = CountryCatalog.normalize(countryCode);
        storage.updateCountry(player.getUniqueId(), player.getName(), norm);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // BetterChat syncing waits for the profile to exist, so the comparison uses its current
        // code. For example, BetterChat "de" against stored "DE" matches ignoring case, and
        // nothing is written.
        storage.loadOrCreateProfile(p.getUniqueId(), p.getName()).thenAccept(profile -> {
            if (!isBetterChatInstalled()) return;
            String bcCountry = readBetterChatCountry(p.getUniqueId());
            if (bcCountry != null && !bcCountry.isBlank() && !bcCountry.equalsIgnoreCase(profile.countryCode())) {
                storage.updateCountry(p.getUniqueId(), p.getName(), bcCountry);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the profile on quit means a later getCachedProfile for this player goes back to
        // storage's own handling.
        storage.evictProfile(event.getPlayer().getUniqueId());
    }

    /**
     * Returns null when BetterChat is absent or neither source yields a non-blank value.
     */
    private String readBetterChatCountry(UUID playerId) {
        Plugin bc = Bukkit.getPluginManager().getPlugin("BetterChat");
        if (bc == null || !bc.isEnabled()) return null;
        // Preferred: BetterChat's preferences cache via reflection
        try {
            // getDeclaredMethod only finds methods declared on the plugin's own class, and
            // setAccessible allows non-public ones. Any missing method or changed signature
            // throws, is swallowed, and hands over to the placeholder path.
            Method prefsMethod = bc.getClass().getDeclaredMethod("preferences");
            prefsMethod.setAccessible(true);
            Object cache = prefsMethod.invoke(bc);
            if (cache != null) {
                Method getMethod = cache.getClass().getDeclaredMethod("get", UUID.class);
                getMethod.setAccessible(true);
                Object prefs = getMethod.invoke(cache, playerId);
                if (prefs != null) {
                    Method countryMethod = prefs.getClass().getMethod("country");
                    Object val = countryMethod.invoke(prefs);
                    // Only a non-blank String is accepted; any other type falls through to
                    // PlaceholderAPI.
                    if (val instanceof String s && !s.isBlank()) return s;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // Fallback: BetterChat's PlaceholderAPI placeholder for online players
        try {
            // The placeholder needs both PlaceholderAPI and an online Player, so offline lookups
            // return null here.
            if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return null;
            Player online = Bukkit.getPlayer(playerId);
            if (online == null) return null;
            String parsed = PlaceholderAPI.setPlaceholders(online, "%betterchat_country_code%");
            // When the placeholder comes back still containing "%betterchat_", no expansion
            // handled it, and that is treated as no value.
            if (parsed == null || parsed.isBlank() || parsed.contains("%betterchat_")) return null;
            return parsed.trim();
        } catch (NoClassDefFoundError | RuntimeException ignored) {
            return null;
        }
    }
}
