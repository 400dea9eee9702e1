/*
 * Runs one match of a game module for a fixed roster of players. It forwards player actions to the
 * module and sends chat, action-bar, sound, toast and HUD output out to the roster. Chat, action
 * bars and sounds are queued onto the platform's main thread and reach only players who are online
 * when that task runs. Action dispatch, end and cancel are synchronized on the session and share
 * the volatile state, which starts IN_PROGRESS and changes once, to FINISHED or CANCELLED. After
 * that change, actions are dropped and later end or cancel calls return at once. Either terminal
 * call runs the module's onSessionEnd hook, then has the manager notify and remove the session.
 */
package io.github.drarevex.gamecraft.mod.session;

import io.github.drarevex.gamecraft.api.GameAction;
import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.mod.ModPlatform;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public final class ModSession implements GameSession {
    /**
     * Prefix added to every message sent through sendMessage, broadcastMessage and
     * broadcastPersonalized; action bars, titles and toasts are sent without it.
     */
    public static final String PREFIX = "<dark_gray>[</dark_gray><gradient:#FFB703:#FB8500><bold>✦ GC</bold></gradient><dark_gray>]</dark_gray> ";
    private final ModSessionManager manager;
    private final ModPlatform platform;
    private final UUID sessionId;
    private final GameModule module;
    private final List<UUID> players;
    /**
     * Names captured once in the constructor; playerName falls back to a live lookup for any id
     * missing here.
     */
    private final Map<UUID, String> playerNames;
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

    public ModSession(ModSessionManager manager, ModPlatform platform, UUID sessionId, GameModule module, List<UUID> players, int totalPlayers, String difficulty, GameLocation origin, boolean computerOpponent, Map<String, String> properties) {
        this.manager = manager;
        this.platform = platform;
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
            String name = platform.playerName(id);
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
        String live = platform.playerName(playerId);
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
            platform.logger().warning("Game module '" + moduleId() + "' failed action: " + exception.getMessage());
            end(null);
        }
    }

    @Override
    public void broadcastMessage(String message) {
        if (message == null || message.isBlank()) return;
        platform.runMainThread(() -> {
            for (UUID id : players) {
                if (platform.isOnline(id)) {
                    platform.sendChat(id, PREFIX + message);
                }
            }
        });
    }

    @Override
    public void sendMessage(UUID playerId, String message) {
        // A null player id means the whole roster, so the call goes to broadcastMessage.
        if (playerId == null) {
            broadcastMessage(message);
            return;
        }
        if (message == null || message.isBlank()) return;
        platform.runMainThread(() -> {
            if (platform.isOnline(playerId)) {
                platform.sendChat(playerId, PREFIX + message);
            }
        });
    }

    @Override
    public void broadcastPersonalized(Function<UUID, String> messageForViewer) {
        if (messageForViewer == null) return;
        // The viewer function runs on the main thread once per online player, so it can build
        // different text for each one; a null or blank result skips only that viewer.
        platform.runMainThread(() -> {
            for (UUID id : players) {
                if (!platform.isOnline(id)) continue;
                String msg = messageForViewer.apply(id);
                if (msg != null && !msg.isBlank()) {
                    platform.sendChat(id, PREFIX + msg);
                }
            }
        });
    }

    @Override
    public void notifyToast(UUID playerId, String iconModel, String titleMini, String subtitleMini, String frame) {
        // Toasts go through the manager's board service, and the call does nothing when none is
        // set. Unlike chat, toasts here are not wrapped in runMainThread and are not filtered by
        // an online check.
        ModBoardService boards = manager.boards();
        if (boards == null) return;
        if (playerId != null) {
            boards.sendToast(playerId, iconModel, titleMini, subtitleMini, frame);
        } else {
            for (UUID memberId : players) {
                boards.sendToast(memberId, iconModel, titleMini, subtitleMini, frame);
            }
        }
    }

    @Override
    public void updateMatchHud(UUID activePlayerId, Function<UUID, String> turnBannerForViewer, Function<UUID, List<String>> rosterLinesForViewer) {
        // This short form passes a full progress of 1.0 and no urgency.
        manager.updateHud(this, activePlayerId, 1.0f, false, turnBannerForViewer, rosterLinesForViewer);
    }

    @Override
    public void updateMatchHud(UUID activePlayerId, float progress, boolean urgent, Function<UUID, String> turnBannerForViewer, Function<UUID, List<String>> rosterLinesForViewer) {
        manager.updateHud(this, activePlayerId, progress, urgent, turnBannerForViewer, rosterLinesForViewer);
    }

    @Override
    public void sendActionBar(UUID playerId, String miniMessage) {
        if (miniMessage == null || miniMessage.isBlank()) {
            return;
        }
        // A null player id targets every online roster member.
        platform.runMainThread(() -> {
            if (playerId != null) {
                if (platform.isOnline(playerId)) {
                    platform.sendActionBar(playerId, miniMessage);
                }
            } else {
                for (UUID memberId : players) {
                    if (platform.isOnline(memberId)) {
                        platform.sendActionBar(memberId, miniMessage);
                    }
                }
            }
        });
    }

    @Override
    public void playSound(UUID playerId, String soundId, float volume, float pitch) {
        if (soundId == null || soundId.isBlank()) {
            return;
        }
        platform.runMainThread(() -> {
            if (playerId != null) {
                if (platform.isOnline(playerId)) {
                    platform.playSound(playerId, soundId, volume, pitch);
                }
            } else {
                for (UUID memberId : players) {
                    if (platform.isOnline(memberId)) {
                        platform.playSound(memberId, soundId, volume, pitch);
                    }
                }
            }
        });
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
        String resolvedWinner = winner != null
            ? playerName(winner)
            : (winnerDisplayName != null && !winnerDisplayName.isBlank() ? winnerDisplayName : null);
        if (resolvedWinner != null) {
            // Each viewer sees "You" if they won, and otherwise the winner's name. A real player's
            // name is formatted by the manager for each viewer; a winner given only by display
            // name is just escaped.
            broadcastPersonalized(viewerId -> {
                boolean viewerBedrock = manager.boards() != null && manager.boards().isBedrockPlayer(viewerId);
                String formattedWinner = winner != null ? manager.formatFlaggedPlayer(winner, resolvedWinner, viewerBedrock)
                    : MiniMessageParser.escape(resolvedWinner);
                return winnerLine(gameName, viewerId != null && viewerId.equals(winner), formattedWinner);
            });
        }
        long endedAt = System.currentTimeMillis();
        // Skip recording very short sessions that ended without a winner.
        if (winner != null || resolvedWinner != null || (endedAt - startedAtMs) >= 5000L) {
            List<String> participantNames = players.stream().map(this::playerName).toList();
            // A match counts as pvp only with no computer opponent and at least two roster
            // players.
            boolean pvp = !computerOpponent && players.size() >= 2;
            manager.recordMatchOutcome(new ProfileStatsStore.MatchOutcome(
                sessionId,
                moduleId(),
                pvp,
                winner,
                resolvedWinner,
                players,
                participantNames,
                Math.max(0L, (endedAt - startedAtMs) / 1000L),
                endedAt
            ));
        }
        // With no resolved winner, every player gets the neutral "Ended" title and toast.
        // Otherwise the winner gets the victory title, sound and toast, and everyone else gets the
        // "Match Over" variants naming the winner.
        platform.runMainThread(() -> {
            for (UUID playerId : players) {
                if (!platform.isOnline(playerId)) continue;
                EndScreen screen = endScreen(gameName, resolvedWinner, playerId.equals(winner), moduleId());
                platform.sendTitle(playerId, screen.title(), screen.subtitle());
                platform.playSound(playerId, screen.sound(), 0.8f, 1f);
                if (manager.boards() != null) {
                    manager.boards().sendToast(playerId, screen.toastIcon(), screen.toastTitle(), screen.toastSubtitle(), screen.toastFrame());
                }
            }
        });
        // The hook runs after state is FINISHED, so actions sent from inside it are dropped. The
        // finally block makes the manager notify and remove the session even if the hook throws.
        try {
            module.onSessionEnd(this);
        } catch (RuntimeException exception) {
            platform.logger().warning("Game module '" + moduleId() + "' failed onSessionEnd: " + exception.getMessage());
        } finally {
            manager.notifyMatchEnded(this);
            manager.removeSession(sessionId);
        }
    }

    /**
     * Package-private, so only code in this package can call it. It ends the match without
     * announcing a result, sending titles or recording stats.
     */
    synchronized void cancel() {
        if (state == GameSessionState.FINISHED || state == GameSessionState.CANCELLED) return;
        state = GameSessionState.CANCELLED;
        // Unlike end, this swallows hook exceptions without logging them.
        try {
            module.onSessionEnd(this);
        } catch (RuntimeException ignored) {
        } finally {
            manager.notifyMatchEnded(this);
            manager.removeSession(sessionId);
        }
    }

    /**
     * The chat line announcing the winner to one viewer: "You" in green for the winner, otherwise
     * the already formatted winner name in yellow. Shared with the Paper session.
     */
    public static String winnerLine(String gameName, boolean youWon, String formattedWinner) {
        String who = youWon
            ? "<bold><#51CF66>You</#51CF66></bold>"
            : "<bold><#FFD43B>" + formattedWinner + "</#FFD43B></bold>";
        return "<gradient:#FFD43B:#FF922B><bold>🏆 " + MiniMessageParser.escape(gameName) + " Finished!</bold></gradient>"
            + " <gray>Winner:</gray> " + who;
    }

    /** Title, sound and toast one player gets when a match ends. Shared with the Paper session. */
    public record EndScreen(String title, String subtitle, String sound, String toastIcon, String toastTitle,
                            String toastSubtitle, String toastFrame) { }

    /**
     * With no resolved winner everyone gets the neutral "Ended" screen; otherwise the winner gets
     * the victory screen and everyone else the "Match Over" one naming the winner. Example: module
     * id "Chess" gives the toast icon "table-chess".
     */
    public static EndScreen endScreen(String gameName, String resolvedWinner, boolean isWinner, String moduleId) {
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
}
