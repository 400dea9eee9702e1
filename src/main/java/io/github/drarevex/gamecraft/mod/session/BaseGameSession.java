/*
 * The host-neutral part of one running match, shared by the mod's ModSession and the Paper plugin's
 * PaperGameSession: the roster, configuration and lifecycle state, action dispatch to the module,
 * and the end of the match (winner line, stats outcome, end screens, the module's onSessionEnd).
 * Action dispatch, end and cancel are synchronized on the session and share the volatile state,
 * which starts IN_PROGRESS and changes once, to FINISHED or CANCELLED. After that change, actions
 * are dropped and later end or cancel calls return at once. How messages, end screens and stats
 * reach players is left to the host subclass.
 */
package io.github.drarevex.gamecraft.mod.session;

import io.github.drarevex.gamecraft.api.GameAction;
import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

public abstract class BaseGameSession implements GameSession {
    /**
     * Prefix added to every message sent through sendMessage, broadcastMessage and
     * broadcastPersonalized; action bars, titles and toasts are sent without it.
     */
    public static final String PREFIX = "<dark_gray>[</dark_gray><gradient:#FFB703:#FB8500><bold>✦ GC</bold></gradient><dark_gray>]</dark_gray> ";
    private final UUID sessionId;
    private final GameModule module;
    private final List<UUID> players;
    /**
     * Names captured once in the constructor; playerName falls back to a live lookup for any id
     * missing here.
     */
    private final Map<UUID, String> playerNames;
    /** Live name lookup for players missing from playerNames; may return null. */
    private final Function<UUID, String> liveNames;
    private final Logger logger;
    private final int totalPlayers;
    private final String difficulty;
    private final GameLocation origin;
    private final boolean computerOpponent;
    private final Map<String, String> properties;
    /** Start time used for match duration. */
    private final long startedAtMs = System.currentTimeMillis();
    /**
     * Volatile so callers of state() outside the synchronized methods see the terminal value as
     * soon as end or cancel sets it.
     */
    private volatile GameSessionState state = GameSessionState.IN_PROGRESS;

    protected BaseGameSession(UUID sessionId, GameModule module, List<UUID> players, int totalPlayers, String difficulty,
                              GameLocation origin, boolean computerOpponent, Map<String, String> properties,
                              Function<UUID, String> liveNames, Logger logger) {
        this.liveNames = liveNames;
        this.logger = logger;
        this.sessionId = sessionId;
        this.module = module;
        // The roster is copied, so later changes to the caller's list don't change who may act or
        // receive messages.
        this.players = List.copyOf(players);
        this.totalPlayers = totalPlayers;
        this.difficulty = difficulty;
        this.origin = origin;
        this.computerOpponent = computerOpponent;
        this.properties = Map.copyOf(properties);
        // Names are resolved up front so winner and participant names can still be shown for
        // players who have since gone offline; null or blank names are left out rather than
        // stored.
        Map<UUID, String> names = new HashMap<>();
        for (UUID id : this.players) {
            String name = liveNames.apply(id);
            if (name != null && !name.isBlank()) {
                names.put(id, name);
            }
        }
        this.playerNames = Map.copyOf(names);
    }

    @Override
    public UUID sessionId() { return sessionId; }

    @Override
    public String moduleId() { return module.descriptor().id(); }

    @Override
    public List<UUID> players() { return players; }

    @Override
    public int totalPlayers() { return totalPlayers; }

    @Override
    public String difficulty() { return difficulty; }

    @Override
    public GameLocation origin() { return origin; }

    @Override
    public boolean isComputerOpponent() { return computerOpponent; }

    @Override
    public Map<String, String> properties() { return properties; }

    @Override
    public GameSessionState state() { return state; }

    @Override
    public String playerName(UUID playerId) {
        // A null id stands for the computer side. Otherwise the name comes from the cache, then
        // from a live platform lookup, and finally from the fixed "Player".
        if (playerId == null) {
            return "Computer";
        }
        String cached = playerNames.get(playerId);
        if (cached != null && !cached.isBlank()) {
            return cached;
        }
        String live = liveNames.apply(playerId);
        return live != null && !live.isBlank() ? live : "Player";
    }

    @Override
    public synchronized void sendAction(GameAction action) {
        // Actions are ignored once the session has ended and from anyone outside the roster.
        if (state != GameSessionState.IN_PROGRESS || !players.contains(action.playerId())) return;
        // A module exception ends the match with no winner instead of propagating. This method
        // already holds the session lock, and the nested end call re-enters it, which Java
        // monitors allow.
        try {
            module.onPlayerAction(action);
        } catch (RuntimeException exception) {
            logger.warning("Game module '" + moduleId() + "' failed action: " + exception.getMessage());
            end(null);
        }
    }

    @Override
    public synchronized void end(UUID winner) {
        end(winner, null);
    }

    @Override
    public synchronized void end(UUID winner, String winnerDisplayName) {
        // This guard makes end run only once and keeps it from overriding an earlier cancel.
        if (state == GameSessionState.FINISHED || state == GameSessionState.CANCELLED) return;
        state = GameSessionState.FINISHED;
        String gameName = module.descriptor().displayName();
        // A winner id takes priority over the display name. With no id, a non-blank display name
        // still gets announced: end(null, "Computer") broadcasts "Computer" as winner while winner
        // itself stays null.
        String resolvedWinner = resolveWinner(winner, winnerDisplayName);
        if (resolvedWinner != null) {
            // Each viewer sees "You" if they won, and otherwise the winner's name as the host
            // formats it for that viewer.
            broadcastPersonalized(viewerId -> winnerLine(gameName, viewerId != null && viewerId.equals(winner),
                formatWinner(winner, resolvedWinner, viewerId)));
        }
        ProfileStatsStore.MatchOutcome outcome = outcome(winner, resolvedWinner);
        if (outcome != null) recordOutcome(outcome);
        // With no resolved winner, every player gets the neutral "Ended" title and toast.
        // Otherwise the winner gets the victory title, sound and toast, and everyone else gets the
        // "Match Over" variants naming the winner.
        for (UUID playerId : players) showEndScreen(playerId, endScreen(gameName, resolvedWinner, playerId.equals(winner), moduleId()));
        // The hook runs after state is FINISHED, so actions sent from inside it are dropped. The
        // finally block hands the session back to the host even if the hook throws.
        try {
            module.onSessionEnd(this);
        } catch (RuntimeException exception) {
            logger.warning("Game module '" + moduleId() + "' failed onSessionEnd: " + exception.getMessage());
        } finally {
            removed();
        }
    }

    /**
     * Ends the match without announcing a result, sending titles or recording stats.
     */
    public synchronized void cancel() {
        if (state == GameSessionState.FINISHED || state == GameSessionState.CANCELLED) return;
        state = GameSessionState.CANCELLED;
        // Unlike end, this swallows hook exceptions without logging them.
        try {
            module.onSessionEnd(this);
        } catch (RuntimeException ignored) {
        } finally {
            removed();
        }
    }

    /** The winner's name: the player's for a winner id, else a non-blank display name, else null. */
    private String resolveWinner(UUID winner, String winnerDisplayName) {
        return winner != null
            ? playerName(winner)
            : (winnerDisplayName != null && !winnerDisplayName.isBlank() ? winnerDisplayName : null);
    }

    /**
     * The outcome to record for a match ending now, or null for a very short one (under five
     * seconds) that ended without a winner.
     */
    private ProfileStatsStore.MatchOutcome outcome(UUID winner, String resolvedWinner) {
        long endedAt = System.currentTimeMillis();
        if (winner == null && resolvedWinner == null && (endedAt - startedAtMs) < 5000L) return null;
        List<String> participantNames = players.stream().map(this::playerName).toList();
        // A match counts as pvp only with no computer opponent and at least two roster
        // players.
        boolean pvp = !computerOpponent && players.size() >= 2;
        return new ProfileStatsStore.MatchOutcome(
            sessionId,
            moduleId(),
            pvp,
            winner,
            resolvedWinner,
            players,
            participantNames,
            Math.max(0L, (endedAt - startedAtMs) / 1000L),
            endedAt
        );
    }

    /**
     * The chat line announcing the winner to one viewer: "You" in green for the winner, otherwise
     * the already formatted winner name in yellow.
     */
    private static String winnerLine(String gameName, boolean youWon, String formattedWinner) {
        String who = youWon
            ? "<bold><#51CF66>You</#51CF66></bold>"
            : "<bold><#FFD43B>" + formattedWinner + "</#FFD43B></bold>";
        return "<gradient:#FFD43B:#FF922B><bold>🏆 " + MiniMessageParser.escape(gameName) + " Finished!</bold></gradient>"
            + " <gray>Winner:</gray> " + who;
    }

    /** Title, sound and toast one player gets when a match ends. */
    public record EndScreen(String title, String subtitle, String sound, String toastIcon, String toastTitle,
                            String toastSubtitle, String toastFrame) { }

    /**
     * With no resolved winner everyone gets the neutral "Ended" screen; otherwise the winner gets
     * the victory screen and everyone else the "Match Over" one naming the winner. Example: module
     * id "Chess" gives the toast icon "table-chess".
     */
    private static EndScreen endScreen(String gameName, String resolvedWinner, boolean isWinner, String moduleId) {
        String game = MiniMessageParser.escape(gameName);
        String main = resolvedWinner == null
            ? "<gradient:#FFB703:#FB8500><bold>" + game + " Ended</bold></gradient>"
            : isWinner
                ? "<gradient:#51CF66:#FFD43B><bold>🏆 Victory!</bold></gradient>"
                : "<gradient:#FFD43B:#FF922B><bold>Match Over</bold></gradient>";
        String sub = resolvedWinner == null
            ? "<#ADB5BD>Match concluded • Inventory restored</#ADB5BD>"
            : isWinner
                ? "<#51CF66>You won <bold>" + game + "</bold>!</#51CF66>"
                : "<#FFD43B>" + MiniMessageParser.escape(resolvedWinner) + "</#FFD43B> <#ADB5BD>won " + game + "</#ADB5BD>";
        return new EndScreen(main, sub,
            isWinner ? "minecraft:ui.toast.challenge_complete" : "minecraft:entity.experience_orb.pickup",
            "table-" + moduleId.toLowerCase(Locale.ROOT),
            isWinner
                ? "<#FFD43B><bold>🏆 Victory in " + game + "!</bold></#FFD43B>"
                : "<#74C0FC><bold>✦ " + game + " Ended</bold></#74C0FC>",
            resolvedWinner == null
                ? "<#ADB5BD>Your inventory was restored</#ADB5BD>"
                : isWinner
                    ? "<#51CF66>Congratulations — you won!</#51CF66>"
                    : "<#FFD43B>Winner: " + MiniMessageParser.escape(resolvedWinner) + "</#FFD43B>",
            isWinner ? "challenge" : "info");
    }

    /** The winner's name as the viewer sees it (with a flag where shown); a null winner id is just the escaped name. */
    protected abstract String formatWinner(UUID winner, String resolvedWinner, UUID viewerId);

    protected abstract void recordOutcome(ProfileStatsStore.MatchOutcome outcome);

    /** Shows one roster player, if online, their end title, sound and toast. */
    protected abstract void showEndScreen(UUID playerId, EndScreen screen);

    /** Called once after end or cancel has run the module's hook, to have the host drop the session. */
    protected abstract void removed();
}
