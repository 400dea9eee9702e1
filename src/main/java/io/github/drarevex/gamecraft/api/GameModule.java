/*
 * Contract a game module jar implements and registers under META-INF/services, so the core finds it
 * through ServiceLoader: its descriptor, seat range, computer and difficulty support, and the
 * lifecycle and session callbacks the core calls.
 */
package io.github.drarevex.gamecraft.api;

import java.util.List;

/**
 * A pluggable tabletop game.
 */
public interface GameModule {

    GameModuleDescriptor descriptor();

    int minPlayers();

    int maxPlayers();

    boolean supportsComputer();

    List<String> supportedDifficulties();

    void onLoad(GameModuleContext context);

    void onEnable();

    void onDisable();

    void onSessionStart(GameSession session);

    void onPlayerAction(GameAction action);

    void onSessionEnd(GameSession session);
}
