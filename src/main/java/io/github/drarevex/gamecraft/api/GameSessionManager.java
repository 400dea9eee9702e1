/*
 * Creates sessions for a module and seats, and looks them up by session or player ID; lookups
 * return empty rather than null.
 */
package io.github.drarevex.gamecraft.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Creates and tracks live game sessions.
 */
public interface GameSessionManager {

    GameSession createSession(String moduleId, List<UUID> players, String difficulty, GameLocation origin,
                              boolean computerOpponent, int totalPlayers);

    GameSession createSession(String moduleId, List<UUID> players, String difficulty, GameLocation origin,
                              boolean computerOpponent, int totalPlayers, Map<String, String> properties);

    Optional<GameSession> getSession(UUID sessionId);

    Optional<GameSession> getPlayerSession(UUID playerId);

    List<GameSession> getActiveSessions();
}
