/*
 * Shows a menu to one player and hands the chosen option ID to a callback.
 */
package io.github.drarevex.gamecraft.api;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Opens a menu for a player and routes the selected option identifier.
 */
public interface MenuService {

    void open(UUID playerId, MenuDefinition menu, Consumer<String> onSelect);
}
