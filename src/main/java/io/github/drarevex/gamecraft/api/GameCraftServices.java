/*
 * The platform services a host hands to modules through GameModuleContext: scheduling, menus,
 * furniture, storage, AI, sessions and boards.
 */
package io.github.drarevex.gamecraft.api;

/**
 * Host services available to game modules.
 */
public interface GameCraftServices {

    GameScheduler scheduler();

    MenuService menus();

    FurnitureService furniture();

    StorageService storage();

    AiService ai();

    GameSessionManager sessions();

    GameBoardService boards();
}
