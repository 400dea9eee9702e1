/*
 * Shows one player a session board with a title, selectable options and a footer; clear removes it
 * by player ID.
 */
package io.github.drarevex.gamecraft.api;

import java.util.List;
import java.util.UUID;

/**
 * Displays a session's current board and available actions to one player.
 */
public interface GameBoardService {

    void publish(GameSession session, UUID playerId, String title, List<MenuOption> options, String footer);

    void clear(UUID playerId);
}
