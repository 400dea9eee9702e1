/*
 * One running match on Paper, the port of the mod's ModSession over the shared BaseGameSession
 * (roster, action dispatch, the end of the match). Chat, action bars, sounds and end titles reach
 * online roster players on their own scheduler; toasts and the boss bar / tab HUD go through
 * MatchHudService. Either terminal call hands the session back to GameSessionManagerImpl, which
 * removes it and records the outcome.
 */
package io.github.drarevex.gamecraft.paper.session;

import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.mod.session.BaseGameSession;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The overrides below fill the base class's hooks. The end-of-match hooks (formatWinner,
 * recordOutcome, showEndScreen, removed) each hand off to the manager, which owns the boards,
 * inventories and storage.
 */
public final class PaperGameSession extends BaseGameSession {
    /**
     * The owning manager; every player-facing call is scheduled through its forOnline, so it runs
     * on that player's scheduler and is skipped for anyone who has left by then.
     */
    private final GameSessionManagerImpl manager;

    PaperGameSession(GameSessionManagerImpl manager, UUID sessionId, GameModule module, List<UUID> players, int totalPlayers,
                     String difficulty, GameLocation origin, boolean computerOpponent, Map<String, String> properties) {
        // Names are looked up live: Bukkit.getPlayer gives null for a player who is not online, so
        // an offline player's name resolves to null here.
        super(sessionId, module, players, totalPlayers, difficulty, origin, computerOpponent, properties, id -> {
            Player player = Bukkit.getPlayer(id);
            return player == null ? null : player.getName();
        }, manager.plugin().getLogger());
        this.manager = manager;
    }

    @Override
    public void broadcastMessage(String message) {
        // A plain broadcast is the personalized one with the same text for every viewer, so it
        // gets the same null/blank skip and per-player scheduling.
        broadcastPersonalized(viewer -> message);
    }

    @Override
    public void sendMessage(UUID playerId, String message) {
        // A null target means the whole roster; otherwise a null or blank message is dropped, and
        // the text is prefixed with PREFIX before MiniMessage parsing.
        if (playerId == null) broadcastMessage(message);
        else if (message != null && !message.isBlank()) manager.forOnline(playerId, p -> p.sendMessage(GameSessionManagerImpl.MINI.deserialize(PREFIX + message)));
    }

    /** Builds each online player's line on their scheduler; a null or blank line skips that viewer. */
    @Override
    public void broadcastPersonalized(Function<UUID, String> messageForViewer) {
        if (messageForViewer == null) return;
        // The roster is read when the call is made, while each line is built only when that
        // player's task runs.
        for (UUID id : players()) {
            manager.forOnline(id, p -> {
                String msg = messageForViewer.apply(id);
                if (msg != null && !msg.isBlank()) p.sendMessage(GameSessionManagerImpl.MINI.deserialize(PREFIX + msg));
            });
        }
    }

    @Override
    public void notifyToast(UUID playerId, String iconModel, String titleMini, String subtitleMini, String frame) {
        MatchHudService hud = manager.plugin().hudService();
        if (hud == null) return;
        // A null player id sends the toast to every roster player; with no HUD service, toasts are
        // dropped.
        for (UUID id : playerId != null ? List.of(playerId) : players()) hud.sendToast(id, iconModel, titleMini, subtitleMini, frame);
    }

    @Override
    public void updateMatchHud(UUID activePlayerId, Function<UUID, String> turnBannerForViewer, Function<UUID, List<String>> rosterLinesForViewer) {
        // The short form shows a full bar (progress 1.0) that is not urgent.
        updateMatchHud(activePlayerId, 1.0f, false, turnBannerForViewer, rosterLinesForViewer);
    }

    @Override
    public void updateMatchHud(UUID activePlayerId, float progress, boolean urgent, Function<UUID, String> turnBannerForViewer, Function<UUID, List<String>> rosterLinesForViewer) {
        MatchHudService hud = manager.plugin().hudService();
        if (hud != null) hud.updateSessionHud(this, activePlayerId, progress, urgent, turnBannerForViewer, rosterLinesForViewer);
    }

    @Override
    public void sendActionBar(UUID playerId, String miniMessage) {
        // Blank text is rejected once, before any per-player task is scheduled.
        if (miniMessage == null || miniMessage.isBlank()) return;
        for (UUID id : playerId != null ? List.of(playerId) : players()) {
            manager.forOnline(id, p -> p.sendActionBar(GameSessionManagerImpl.MINI.deserialize(miniMessage)));
        }
    }

    @Override
    public void playSound(UUID playerId, String soundId, float volume, float pitch) {
        if (soundId == null || soundId.isBlank()) return;
        // Same rule as the other senders: a null id means everyone, and each sound is scheduled
        // per player by the manager.
        for (UUID id : playerId != null ? List.of(playerId) : players()) manager.playSound(id, soundId, volume, pitch);
    }

    @Override
    protected String formatWinner(UUID winner, String resolvedWinner, UUID viewerId) {
        return manager.formatFlaggedPlayer(winner, resolvedWinner, viewerId);
    }

    @Override
    protected void recordOutcome(ProfileStatsStore.MatchOutcome outcome) { manager.recordMatchOutcome(this, outcome); }

    @Override
    protected void showEndScreen(UUID playerId, EndScreen screen) {
        // The title, the sound (volume 0.8, pitch 1) and the toast are sent separately. The toast
        // passes this player's id to notifyToast, so only they get it, and only when a HUD service
        // exists.
        manager.forOnline(playerId, p -> p.showTitle(Title.title(GameSessionManagerImpl.MINI.deserialize(screen.title()),
                GameSessionManagerImpl.MINI.deserialize(screen.subtitle()))));
        manager.playSound(playerId, screen.sound(), 0.8f, 1f);
        notifyToast(playerId, screen.toastIcon(), screen.toastTitle(), screen.toastSubtitle(), screen.toastFrame());
    }

    @Override
    protected void removed() { manager.removeSession(this); }

    /** Adventure sound from a namespaced id such as "minecraft:ui.button.click". */
    static Sound sound(String soundId, float volume, float pitch) {
        // Key.key splits the id at the colon; an id without one takes the minecraft namespace.
        // MASTER ties the sound to the player's master volume.
        return Sound.sound(Key.key(soundId), Sound.Source.MASTER, volume, pitch);
    }
}
