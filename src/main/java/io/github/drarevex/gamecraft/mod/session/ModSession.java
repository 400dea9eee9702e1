/*
 * Runs one match of a game module for a fixed roster of players on the mod host; the roster,
 * action dispatch and the end of the match live in BaseGameSession. It sends chat, action-bar,
 * sound, toast and HUD output out to the roster. Chat, action bars and sounds are queued onto the
 * platform's main thread and reach only players who are online when that task runs. Either
 * terminal call (end or cancel) runs the module's onSessionEnd hook, then has the manager notify
 * and remove the session.
 */
package io.github.drarevex.gamecraft.mod.session;

import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.mod.ModPlatform;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public final class ModSession extends BaseGameSession {
    private final ModSessionManager manager;
    private final ModPlatform platform;

    public ModSession(ModSessionManager manager, ModPlatform platform, UUID sessionId, GameModule module, List<UUID> players, int totalPlayers, String difficulty, GameLocation origin, boolean computerOpponent, Map<String, String> properties) {
        super(sessionId, module, players, totalPlayers, difficulty, origin, computerOpponent, properties, platform::playerName, platform.logger());
        this.manager = manager;
        this.platform = platform;
    }

    @Override
    public void broadcastMessage(String message) {
        if (message == null || message.isBlank()) return;
        platform.runMainThread(() -> {
            for (UUID id : players()) {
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
            for (UUID id : players()) {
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
            for (UUID memberId : players()) {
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
                for (UUID memberId : players()) {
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
                for (UUID memberId : players()) {
                    if (platform.isOnline(memberId)) {
                        platform.playSound(memberId, soundId, volume, pitch);
                    }
                }
            }
        });
    }

    /**
     * A real player's name is formatted by the manager for each viewer; a winner given only by
     * display name is just escaped.
     */
    @Override
    protected String formatWinner(UUID winner, String resolvedWinner, UUID viewerId) {
        boolean viewerBedrock = manager.boards() != null && manager.boards().isBedrockPlayer(viewerId);
        return winner != null ? manager.formatFlaggedPlayer(winner, resolvedWinner, viewerBedrock)
            : MiniMessageParser.escape(resolvedWinner);
    }

    @Override
    protected void recordOutcome(ProfileStatsStore.MatchOutcome outcome) { manager.recordMatchOutcome(outcome); }

    @Override
    protected void showEndScreen(UUID playerId, EndScreen screen) {
        platform.runMainThread(() -> {
            if (!platform.isOnline(playerId)) return;
            platform.sendTitle(playerId, screen.title(), screen.subtitle());
            platform.playSound(playerId, screen.sound(), 0.8f, 1f);
            if (manager.boards() != null) {
                manager.boards().sendToast(playerId, screen.toastIcon(), screen.toastTitle(), screen.toastSubtitle(), screen.toastFrame());
            }
        });
    }

    @Override
    protected void removed() {
        manager.notifyMatchEnded(this);
        manager.removeSession(sessionId());
    }
}
