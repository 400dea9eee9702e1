/*
 * Sends match results and new-room notices to a Discord channel through DiscordSRV. It never links
 * against DiscordSRV or JDA types and instead calls them by reflection through DiscordSRV's own
 * classloader. The public announce methods check the hook state and config switches first. They
 * then build text using flag emoji from the plugin's flag service, markdown escaping and
 * formatDuration, and pass it to sendEmbed or sendPlainText. Both senders share resolveTextChannel
 * to choose the target and turn every failure into a fine-level log line, so announcing never
 * throws into game code. The static formatters hold no state.
 */
package io.github.drarevex.gamecraft.paper.integration;

import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.mod.flag.CountryCatalog;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Optional DiscordSRV bridge.
 *
 * When DiscordSRV is installed and {@code integrations.discordsrv.enabled} is true,
 * GameCraft announces server events to the configured Discord channel:
 * <ul>
 *   <li>Match summaries with the winner, opponents, mode, duration, flag emoji, and ELO/streak.</li>
 *   <li>Streak milestones (configurable via {@code integrations.discordsrv.announce-streak-milestone}, default 5).</li>
 *   <li>Multiplayer lobby activity (only when {@code integrations.discordsrv.announce-rooms} is true).</li>
 * </ul>
 *
 * <p>All DiscordSRV and JDA access goes through reflection via DiscordSRV's classloader; if the
 * embed classes can't be found we fall back to plain text, and dispatch failures are only logged.</p>
 */
public final class DiscordSrvHook {

    /**
     * These class names are only ever passed to Class.forName with DiscordSRV's loader. The shaded
     * JDA names come first in each loadFirst call, and the plain JDA packages are the fallback.
     */
    private static final String DISCORD_SRV_CLASS = "github.scarsz.discordsrv.DiscordSRV";
    private static final String SHADED_EMBED_BUILDER = "github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder";
    private static final String UNSHADED_EMBED_BUILDER = "net.dv8tion.jda.api.EmbedBuilder";
    private static final String SHADED_MESSAGE_EMBED = "github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed";
    private static final String UNSHADED_MESSAGE_EMBED = "net.dv8tion.jda.api.entities.MessageEmbed";

    private final GameCraftPlugin plugin;
    /**
     * Computed once in the constructor, so DiscordSRV becoming enabled later is not picked up.
     * isHooked re-reads the config switch on every call, though.
     */
    private final boolean hooked;

    public DiscordSrvHook(GameCraftPlugin plugin) {
        this.plugin = plugin;
        Plugin dsrv = Bukkit.getPluginManager().getPlugin("DiscordSRV");
        // All three conditions must hold: DiscordSRV is present, DiscordSRV is enabled, and the
        // integration is switched on in config (it defaults to on).
        this.hooked = dsrv != null && dsrv.isEnabled()
            && plugin.getConfig().getBoolean("integrations.discordsrv.enabled", true);
        if (hooked) {
            plugin.getLogger().info("DiscordSRV detected; GameCraft match/leaderboard Discord announcements enabled (channel="
                + plugin.getConfig().getString("integrations.discordsrv.channel", "global") + ").");
        }
    }

    public boolean isHooked() { return hooked && plugin.getConfig().getBoolean("integrations.discordsrv.enabled", true); }

    /**
     * Derives the world label from the captured match origin so callers don't need to do
     * per-event world resolution.
     */
    public void announceMatchEnd(GameSession session,
                                 UUID winnerId, String winnerDisplayName,
                                 long durationSeconds, int winnerNewElo, int winnerStreak) {
        // Gives an empty world name when there is no session or the origin world is not loaded.
        // Otherwise it uses the world service's alias, or the raw Bukkit world name when there is
        // no world service.
        String worldName = session == null || Bukkit.getWorld(session.origin().worldId()) == null
            ? ""
            : (plugin.worldService() == null
                ? Bukkit.getWorld(session.origin().worldId()).getName()
                : plugin.worldService().worldAlias(Bukkit.getWorld(session.origin().worldId())));
        announceMatchEnd(session, winnerId, winnerDisplayName, durationSeconds, winnerNewElo, winnerStreak, worldName);
    }

    /**
     * Called when a GameSession finishes. Sends a summary to the configured Discord channel.
     * No-op when DiscordSRV is absent or {@code integrations.discordsrv.announce-matches} is false.
     *
     * @param preResolvedWorldName world the match was played in, resolved by the caller.
     *                             Pass an empty string to omit the world from the footer.
     */
    public void announceMatchEnd(GameSession session,
                                 UUID winnerId, String winnerDisplayName,
                                 long durationSeconds, int winnerNewElo, int winnerStreak,
                                 String preResolvedWorldName) {
        // The gates run cheapest first. Any one of them failing drops the announcement silently.
        if (!isHooked() || session == null) return;
        if (!plugin.getConfig().getBoolean("integrations.discordsrv.announce-matches", true)) return;
        // PvP means no computer opponent and at least two players. A single player without a
        // computer is labelled Solo further down.
        boolean pvp = !session.isComputerOpponent() && session.players().size() >= 2;
        if (plugin.getConfig().getBoolean("integrations.discordsrv.announce-pvp-only", false) && !pvp) return;
        long minDuration = plugin.getConfig().getLong("integrations.discordsrv.min-duration-seconds", 15L);
        // With the default of 15 seconds, a 10-second match is never announced.
        if (durationSeconds < minDuration) return;
        if (winnerDisplayName == null || winnerDisplayName.isBlank()) return;

        String gameName = prettyGame(session.moduleId());
        // The trailing space is added only together with an emoji, so a missing winner id or flag
        // service leaves no stray gap.
        String winnerEmoji = winnerId == null || plugin.flagService() == null ? ""
            : CountryCatalog.emoji(plugin.flagService().resolveCountryCode(winnerId, winnerDisplayName)) + " ";
        // resolveDiscordMention returns "" when there is no link, and the parenthesized suffix
        // below is then left out.
        String mention = winnerId == null || !plugin.getConfig().getBoolean("integrations.discordsrv.mention-linked-accounts", false)
            ? "" : resolveDiscordMention(winnerId);
        String winnerField = winnerEmoji + "**" + escapeMarkdown(winnerDisplayName) + "**"
            + (mention.isEmpty() ? "" : " (" + mention + ")");
        // Each roster name is escaped and gets its own flag lookup, one resolveCountryCode call
        // per player.
        List<String> playersDesc = session.players().stream().map((pid) -> {
            String name = session.playerName(pid);
            String flag = plugin.flagService() == null ? "" : CountryCatalog.emoji(plugin.flagService().resolveCountryCode(pid, name)) + " ";
            return flag + escapeMarkdown(name);
        }).toList();
        String roster = String.join(" vs ", playersDesc)
            + (session.isComputerOpponent() ? " vs 🤖 Computer (" + session.difficulty() + ")" : "");
        String durationStr = formatDuration(durationSeconds);
        String worldName = preResolvedWorldName == null ? "" : preResolvedWorldName;
        String modeLabel = pvp ? "PvP" : session.isComputerOpponent() ? "vs Computer (" + session.difficulty() + ")" : "Solo";

        // Streak milestone: when the winner's streak hits a multiple of the configured value (default 5),
        // headline it in the title.
        int milestone = plugin.getConfig().getInt("integrations.discordsrv.announce-streak-milestone", 5);
        // Requiring milestone > 0 guards the modulo and lets 0 switch milestones off. With 5,
        // streaks 5 and 10 hit and 7 does not; a streak below the milestone never hits.
        boolean hitMilestone = winnerId != null && milestone > 0 && winnerStreak >= milestone && (winnerStreak % milestone) == 0;
        String title = hitMilestone
            ? "🔥 " + gameName + " • " + winnerStreak + "-Win Streak!"
            : "🏆 " + gameName + " Match Finished";

        // This is the plain-text form, sent only when embeds are disabled. The embed branch shows
        // the same facts as separate fields.
        String desc = formatMatchSummaryText(gameName, winnerField, roster, pvp, modeLabel, durationStr, winnerNewElo, winnerStreak);
        if (plugin.getConfig().getBoolean("integrations.discordsrv.use-embeds", true)) {
            // A malformed or null colour string falls back to the built-in default inside
            // parseHexColor.
            Color color = parseHexColor(plugin.getConfig().getString("integrations.discordsrv.embed-color", "#FFB703"));
            String footer = "GameCraft" + (worldName.isBlank() ? "" : " • World: " + worldName);
            // The fourth field depends on mode. PvP shows ELO plus a streak suffix from 2 wins,
            // e.g. 1240 and 3 give "1240 ELO (🔥 3)". Other modes show the streak, clamped to at
            // least 1.
            sendEmbed(title, winnerField + " won **" + gameName + "**!", color, List.of(
                new Field("Players", roster, false),
                new Field("Mode", modeLabel, true),
                new Field("Duration", durationStr, true),
                new Field(pvp ? "Winner ELO" : "Win Streak",
                    pvp ? (winnerNewElo + " ELO" + (winnerStreak >= 2 ? " (🔥 " + winnerStreak + ")" : ""))
                       : ("🔥 " + Math.max(1, winnerStreak)), true)
            ), footer);
        } else {
            sendPlainText(desc);
        }
    }

    /** Sent when a host opens a new multiplayer room so players see lobby activity in Discord. */
    public void announceRoomCreated(Player host, String gameId, int capacity) {
        if (!isHooked() || host == null) return;
        if (!plugin.getConfig().getBoolean("integrations.discordsrv.announce-rooms", false)) return;
        String gameName = prettyGame(gameId);
        String flag = plugin.flagService() == null ? ""
            : CountryCatalog.emoji(plugin.flagService().resolveCountryCode(host.getUniqueId(), host.getName())) + " ";
        // The occupancy text always starts at 1, out of the requested capacity.
        String msg = "🎲 **" + flag + escapeMarkdown(host.getName()) + "** opened a **" + gameName
            + "** multiplayer room (`1/" + capacity + "`) — ask them in-game for a `/gc invite` to join!";
        if (plugin.getConfig().getBoolean("integrations.discordsrv.use-embeds", true)) {
            sendEmbed("🎲 New " + gameName + " Room Open!", msg, new Color(0x63E6BE), List.of(), "GameCraft Lobby");
        } else {
            sendPlainText(msg);
        }
    }

    /**
     * The shorter overload derives the mode label only from pvp ("PvP" or "vs Computer"), without
     * difficulty or Solo.
     */
    public static String formatMatchSummaryText(String gameName, String winnerFormatted, String roster,
                                          boolean pvp, String durationStr, int winnerElo, int winnerStreak) {
        return formatMatchSummaryText(gameName, winnerFormatted, roster, pvp, pvp ? "PvP" : "vs Computer",
            durationStr, winnerElo, winnerStreak);
    }

    public static String formatMatchSummaryText(String gameName, String winnerFormatted, String roster,
                                          boolean pvp, String modeLabel, String durationStr, int winnerElo, int winnerStreak) {
        StringBuilder sb = new StringBuilder();
        sb.append("🏆 **").append(gameName).append("** — Winner: ").append(winnerFormatted)
          .append(" | ").append(roster).append(" | ").append(modeLabel).append(" (").append(durationStr).append(")");
        // ELO appears only for PvP with a positive value, and the streak only from 2. For example,
        // "Chess", pvp, 1300 and 4 end in " • 1300 ELO 🔥4".
        if (pvp && winnerElo > 0) sb.append(" • ").append(winnerElo).append(" ELO");
        if (winnerStreak >= 2) sb.append(" 🔥").append(winnerStreak);
        return sb.toString();
    }

    public static String formatDuration(long seconds) {
        // Negative input is clamped to 0. Examples: 125 gives "2m 5s", 45 gives "45s", and -3
        // gives "0s".
        long safe = Math.max(0L, seconds);
        long mins = safe / 60L;
        long secs = safe % 60L;
        return mins > 0 ? mins + "m " + secs + "s" : secs + "s";
    }

    // ----- Internals ----------------------------------------------------------------------

    private record Field(String name, String value, boolean inline) {}

    private void sendEmbed(String title, String description, Color color, List<Field> fields, String footer) {
        Plugin dsrv = Bukkit.getPluginManager().getPlugin("DiscordSRV");
        if (dsrv == null || !dsrv.isEnabled()) return;
        try {
            // JDA and DiscordSRV classes are only reached through DiscordSRV's classloader, so
            // every lookup below goes through cl.
            ClassLoader cl = dsrv.getClass().getClassLoader();
            Object channel = resolveTextChannel(cl);
            if (channel == null) return;

            Class<?> builderClass = loadFirst(cl, SHADED_EMBED_BUILDER, UNSHADED_EMBED_BUILDER);
            Class<?> embedClass = loadFirst(cl, SHADED_MESSAGE_EMBED, UNSHADED_MESSAGE_EMBED);
            // If either class is missing, the title and description are sent as one plain line
            // instead.
            if (builderClass == null || embedClass == null) {
                sendPlainText(title + " — " + description);
                return;
            }
            Object builder = builderClass.getConstructor().newInstance();
            builderClass.getMethod("setTitle", String.class).invoke(builder, title);
            // getMethod needs the exact declared parameter types, which is why CharSequence is
            // used here rather than String.
            builderClass.getMethod("setDescription", CharSequence.class).invoke(builder, description);
            builderClass.getMethod("setColor", Color.class).invoke(builder, color);
            Method addField = builderClass.getMethod("addField", String.class, String.class, boolean.class);
            for (Field f : fields) addField.invoke(builder, f.name(), f.value(), f.inline());
            if (footer != null && !footer.isBlank()) {
                builderClass.getMethod("setFooter", String.class).invoke(builder, footer);
            }
            builderClass.getMethod("setTimestamp", TemporalAccessor.class).invoke(builder, Instant.now());
            Object embed = builderClass.getMethod("build").invoke(builder);

            // Prefer sendMessageEmbeds(embed, embeds...), fall back to sendMessage(embed), then queue the action.
            Object action = null;
            try {
                // An empty array of the embed type fills the varargs parameter of
                // sendMessageEmbeds(embed, embeds...).
                Class<?> embedArrayType = Array.newInstance(embedClass, 0).getClass();
                Method sendEmbeds = channel.getClass().getMethod("sendMessageEmbeds", embedClass, embedArrayType);
                action = sendEmbeds.invoke(channel, embed, Array.newInstance(embedClass, 0));
            } catch (NoSuchMethodException ignored) {
                Method sendSingle = channel.getClass().getMethod("sendMessage", embedClass);
                action = sendSingle.invoke(channel, embed);
            }
            // Under JDA a request action does nothing until it is queued. queue sends it
            // asynchronously without blocking the server thread.
            if (action != null) action.getClass().getMethod("queue").invoke(action);
        } catch (Throwable ex) {
            plugin.getLogger().fine("DiscordSRV embed dispatch skipped: " + ex.getMessage());
        }
    }

    private void sendPlainText(String message) {
        Plugin dsrv = Bukkit.getPluginManager().getPlugin("DiscordSRV");
        if (dsrv == null || !dsrv.isEnabled()) return;
        try {
            ClassLoader cl = dsrv.getClass().getClassLoader();
            Object channel = resolveTextChannel(cl);
            if (channel == null) return;
            // The same queue step as in sendEmbed applies; without it no message is sent.
            Object action = channel.getClass().getMethod("sendMessage", CharSequence.class).invoke(channel, message);
            if (action != null) action.getClass().getMethod("queue").invoke(action);
        } catch (Throwable ex) {
            plugin.getLogger().fine("DiscordSRV text dispatch skipped: " + ex.getMessage());
        }
    }

    /** Shared channel resolver: tries channel ID → destination → optional → main. */
    private Object resolveTextChannel(ClassLoader cl) throws Exception {
        // initialize=false loads the class without running its static initializers.
        Class<?> dsrvClass = Class.forName(DISCORD_SRV_CLASS, false, cl);
        Object dsrvInst = dsrvClass.getMethod("getPlugin").invoke(null);
        if (dsrvInst == null) return null;
        String cfgChannel = plugin.getConfig().getString("integrations.discordsrv.channel", "global").trim();
        // If the configured value looks like a Discord snowflake ID (16-22 digits),
        // look the TextChannel up directly through the JDA handle.
        if (cfgChannel.matches("\\d{16,22}")) {
            Object jda = dsrvInst.getClass().getMethod("getJda").invoke(dsrvInst);
            if (jda != null) {
                Object byId = jda.getClass().getMethod("getTextChannelById", String.class).invoke(jda, cfgChannel);
                if (byId != null) return byId;
            }
        }
        // An empty setting skips both name lookups and goes straight to the main channel.
        if (!cfgChannel.isEmpty()) {
            Object dest = dsrvInst.getClass()
                .getMethod("getDestinationTextChannelForGameChannelName", String.class)
                .invoke(dsrvInst, cfgChannel);
            if (dest != null) return dest;
            Object opt = dsrvInst.getClass()
                .getMethod("getOptionalTextChannel", String.class)
                .invoke(dsrvInst, cfgChannel);
            if (opt != null) return opt;
        }
        // The main channel may also be null, and both senders then return without sending.
        return dsrvInst.getClass().getMethod("getMainTextChannel").invoke(dsrvInst);
    }

    /** Look up the linked Discord account of a player as a <code>&lt;@id&gt;</code> mention, or "" if none. */
    private String resolveDiscordMention(UUID playerId) {
        Plugin dsrv = Bukkit.getPluginManager().getPlugin("DiscordSRV");
        if (dsrv == null || !dsrv.isEnabled()) return "";
        try {
            ClassLoader cl = dsrv.getClass().getClassLoader();
            Class<?> dsrvClass = Class.forName(DISCORD_SRV_CLASS, false, cl);
            Object inst = dsrvClass.getMethod("getPlugin").invoke(null);
            Object linkMgr = inst == null ? null
                : inst.getClass().getMethod("getAccountLinkManager").invoke(inst);
            Object discordId = linkMgr == null ? null
                : linkMgr.getClass().getMethod("getDiscordId", UUID.class).invoke(linkMgr, playerId);
            // Only a non-blank String id becomes a mention; any other result or exception gives
            // "".
            return discordId instanceof String s && !s.isBlank() ? "<@" + s + ">" : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the first class found in order, or null when none exists, so callers must
     * null-check.
     */
    private static Class<?> loadFirst(ClassLoader cl, String... names) {
        for (String name : names) {
            try { return Class.forName(name, false, cl); }
            catch (ClassNotFoundException ignored) { }
        }
        return null;
    }

    private static Color parseHexColor(String hex) {
        try {
            String clean = hex == null ? "FFB703" : hex.trim().replace("#", "");
            // An empty string or non-hex text throws and takes the default. The mask keeps the low
            // 24 bits, e.g. "1ABCDEF" becomes ABCDEF, and values above the int range also fail to
            // parse.
            return new Color(Integer.parseInt(clean, 16) & 0xFFFFFF);
        } catch (NumberFormatException ignored) {
            return new Color(0xFFB703);
        }
    }

    private static String prettyGame(String id) {
        if (id == null || id.isBlank()) return "GameCraft";
        // Known ids get fixed names. Others have only the first character upper-cased and hyphens
        // turned to spaces, e.g. "connect-four" becomes "Connect four".
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "uno" -> "UNO";
            case "chinese-checkers" -> "Chinese Checkers";
            default -> Character.toUpperCase(id.charAt(0)) + id.substring(1).replace('-', ' ');
        };
    }

    /** Escapes backslash, *, _ and ` in user-controlled names for Discord markdown. */
    private static String escapeMarkdown(String s) {
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled.
        return s == null ? "" : s
            .replace("\\", "\\\\")
            .replace("*", "\\*")
            .replace("_", "\\_")
            .replace("`", "\\`");
    }
}
