/*
 * Contract for one running game: its identity, seated human players, configuration and lifecycle
 * state, plus messaging, HUD and end-of-game hooks. Several defaults are built on the abstract
 * members: broadcastPersonalized goes through players() and sendMessage, while playerName and
 * seatOf derive labels and seat numbers from a player's index in players(). Presentation hooks
 * such as toasts, action bars, sounds and the HUD do nothing unless an implementation overrides
 * them. The richer end and updateMatchHud overloads fall back to the simpler ones.
 */
package io.github.drarevex.gamecraft.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * A live game session.
 */
public interface GameSession {

    UUID sessionId();

    String moduleId();

    /**
     * Human players currently bound to this session.
     */
    List<UUID> players();

    /**
     * Total configured participants, including a built-in NPC opponent if
     * present.
     */
    int totalPlayers();

    String difficulty();

    GameLocation origin();

    /**
     * Whether this session includes a server-controlled computer opponent.
     */
    boolean isComputerOpponent();

    default Map<String, String> properties() {
        return Map.of();
    }

    GameSessionState state();

    void sendAction(GameAction action);

    void broadcastMessage(String message);

    /**
     * Player-targeted delivery. The default only broadcasts when
     * {@code playerId} is null.
     */
    default void sendMessage(UUID playerId, String message) {
        // A non-null playerId is silently dropped here, so implementations must override this
        // before per-player delivery reaches anyone.
        if (playerId == null) broadcastMessage(message);
    }

    /**
     * Lets a module produce a different line for every participant; for example
     * one seat can read “Your coin landed heads” while another reads about the
     * other result. With no players, the line for a null viewer is broadcast.
     */
    default void broadcastPersonalized(Function<UUID, String> messageForViewer) {
        if (messageForViewer == null) return;
        // With no bound players the function is called once with null and its result is broadcast,
        // so the function must accept a null viewer.
        if (players().isEmpty()) {
            broadcastMessage(messageForViewer.apply(null));
            return;
        }
        for (UUID playerId : players()) {
            String message = messageForViewer.apply(playerId);
            // Null or blank lines are skipped, which lets a module stay silent toward some
            // viewers.
            if (message != null && !message.isBlank()) sendMessage(playerId, message);
        }
    }

    /** Stable display label used by generic transcripts. */
    default String playerName(UUID playerId) {
        if (playerId == null) return "Computer";
        // Labels are one-based positions in players(): the second ID in the list reads Player 2,
        // and an unknown ID reads Player.
        int playerIndex = players().indexOf(playerId);
        return playerIndex >= 0 ? "Player " + (playerIndex + 1) : "Player";
    }

    /**
     * Returns the nominal seat/player number for a human, taken from the
     * {@code human-seat-order} property when present. A {@code -1} result
     * means the ID is not part of this session.
     */
    default int seatOf(UUID playerId) {
        if (playerId == null) return -1;
        int playerIndex = players().indexOf(playerId);
        if (playerIndex < 0) return -1;
        String order = properties().get("human-seat-order");
        if (order == null || order.isBlank()) return playerIndex;
        // The property is a comma-separated list indexed by the player's list position; with 2,0,1
        // the player at index 0 gets seat 2. A list too short for the index, or an entry that does
        // not parse, falls back to the index itself.
        String[] seats = order.split(",");
        if (playerIndex >= seats.length) return playerIndex;
        try {
            return Integer.parseInt(seats[playerIndex].trim());
        } catch (NumberFormatException ignored) {
            return playerIndex;
        }
    }

    default void notifyToast(UUID playerId, String iconModel, String titleMini, String subtitleMini, String frame) {}

    default void updateMatchHud(UUID activePlayerId, Function<UUID, String> turnBannerForViewer,
                                Function<UUID, List<String>> rosterLinesForViewer) {}

    /**
     * Updates the match HUD with a turn progress value and an urgency flag. The
     * default ignores both and delegates to the basic overload.
     *
     * @param remainingRatio progress of the current turn
     * @param urgent whether the turn deadline is close
     */
    default void updateMatchHud(UUID activePlayerId, float remainingRatio, boolean urgent,
                                Function<UUID, String> turnBannerForViewer,
                                Function<UUID, List<String>> rosterLinesForViewer) {
        updateMatchHud(activePlayerId, turnBannerForViewer, rosterLinesForViewer);
    }

    default void sendActionBar(UUID playerId, String miniMessage) {}

    default void playSound(UUID playerId, String soundId, float volume, float pitch) {}

    void end(UUID winnerId);

    /**
     * Ends the session with a display name for the winner. The default ignores
     * the name and delegates to {@link #end(UUID)}.
     */
    default void end(UUID winnerId, String winnerDisplayName) {
        end(winnerId);
    }
}
