/*
 * Groups the Paper implementation of each platform service into one record, so other code reaches
 * them through the GameCraftServices interface; its components are the accessors, such as
 * sessions() used by the board renderer.
 */
package io.github.drarevex.gamecraft.paper.platform;

import io.github.drarevex.gamecraft.api.AiService;
import io.github.drarevex.gamecraft.api.FurnitureService;
import io.github.drarevex.gamecraft.api.GameBoardService;
import io.github.drarevex.gamecraft.api.GameCraftServices;
import io.github.drarevex.gamecraft.api.GameScheduler;
import io.github.drarevex.gamecraft.api.GameSessionManager;
import io.github.drarevex.gamecraft.api.MenuService;
import io.github.drarevex.gamecraft.api.StorageService;

public record PaperGameCraftServices(
        GameScheduler scheduler,
        MenuService menus,
        FurnitureService furniture,
        StorageService storage,
        AiService ai,
        GameSessionManager sessions,
        GameBoardService boards
) implements GameCraftServices {
}
