/*
 * Host boundary that the game module calls for everything outside pure game logic: config paths
 * and logging, main-thread and tick-delayed scheduling, player lookup and position, chat and HUD
 * output, dialogs, inventory swapping, temporary blocks and seat markers. Most members are
 * abstract. The defaults derive updatesDir from configDir and playerWorldId from playerPosition,
 * and fall back from URL chat and progress boss bars to their simpler forms. Several operations
 * come in matching pairs: snapshotAndClearInventory with restoreInventory, spawnSeatMarker with
 * removeEntity, sitPlayerOnMarker with standPlayer, and placeFurnitureBlock with restoreBlock.
 */
package io.github.drarevex.gamecraft.mod;

import io.github.drarevex.gamecraft.mod.board2d.Board2DPage;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Abstraction over the server platform so the game module stays
 * logic-focused. Everything host-specific (players, entities, chat, action
 * bar, titles, sounds, seat markers, dialogs, tab list, toasts, scheduling)
 * is isolated behind this interface.
 */
public interface ModPlatform {

    /** Live position of a player in the world. */
    record PlayerPos(UUID worldId, String worldKey, double x, double y, double z, float yaw,
                     boolean hasLookTarget, int lookX, int lookY, int lookZ) {
    }

    Path configDir();

    /** Directory for updater state, inside the config directory by default. */
    default Path updatesDir() {
        // Resolved against configDir on every call, so overriding configDir also moves this
        // directory unless updatesDir is overridden as well.
        return configDir().resolve("updates");
    }

    Logger logger();

    String platformName();

    String version();

    /**
     * The Minecraft version of the running server; defaults to 26.2.
     */
    default String mcVersion() {
        return "26.2";
    }

    // ---- scheduling -------------------------------------------------------
    void runMainThread(Runnable task);

    /**
     * The delay is counted in server ticks rather than wall-clock time.
     */
    void runDelayedTicks(long ticks, Runnable task);

    // ---- players ----------------------------------------------------------
    boolean isOnline(UUID playerId);

    String playerName(UUID playerId);

    /** Resolves an online player by name. */
    UUID findPlayerByName(String name);

    Collection<UUID> onlinePlayerIds();

    boolean isAdmin(UUID playerId);

    /** Null when the player's position is unavailable. */
    PlayerPos playerPosition(UUID playerId);

    default UUID playerWorldId(UUID playerId) {
        // Derived from playerPosition, so it returns null whenever no position is available.
        PlayerPos position = playerPosition(playerId);
        return position == null ? null : position.worldId();
    }

    /**
     * These two translate between world IDs and world keys, the two identifiers that PlayerPos
     * carries together.
     */
    UUID worldIdForKey(String worldKey);

    String worldKeyForId(UUID worldId);

    // ---- presentation -----------------------------------------------------
    void sendChat(UUID playerId, String miniMessage);

    /** A chat line with a clickable, hoverable MiniMessage button. */
    void sendClickableChat(UUID playerId, String lineMiniMessage, String buttonTextMini,
                           String runCommand, String tooltipMini);

    /**
     * A chat line with a link. The default sends plain chat that shows the URL
     * after the button text.
     */
    default void sendUrlChat(UUID playerId, String lineMiniMessage, String buttonTextMini,
                             String url, String tooltipMini) {
        // Joins the line, the button text and the URL wrapped in gray tags. tooltipMini is unused,
        // so the hover text is lost in this fallback.
        String fallback = lineMiniMessage + buttonTextMini
                + " <gray>(" + url + ")</gray>";
        sendChat(playerId, fallback);
    }

    void sendActionBar(UUID playerId, String miniMessage);

    void sendTitle(UUID playerId, String titleMini, String subtitleMini);

    void playSound(UUID playerId, String sound, float volume, float pitch);

    void updateBossBar(UUID playerId, String titleMini, String colorName);

    /**
     * Updates the boss bar with a progress value. The default ignores the
     * progress.
     */
    default void updateBossBar(UUID playerId, String titleMini, String colorName, float progress) {
        // The progress value is dropped, so a bar updated through this overload shows only its
        // title and color unless an implementation overrides it.
        updateBossBar(playerId, titleMini, colorName);
    }

    void clearBossBar(UUID playerId);

    void updateTabList(UUID playerId, String headerMini, String footerMini);

    void clearTabList(UUID playerId);

    // ---- host packet overlays --------------------------------------------

    /** Sends a host 3D scene payload. */
    void sendScenePacket(UUID playerId, String jsonPayload);

    /** Sends a host furniture overlay payload. */
    void sendFurniturePacket(UUID playerId, String jsonPayload);

    /**
     * Platform toast delivery, taking the same icon, title, subtitle and frame arguments as
     * GameSession.notifyToast.
     */
    void sendFallbackToast(UUID playerId, String iconModel, String titleMini,
                           String subtitleMini, String frame);

    // ---- interaction ------------------------------------------------------

    /** Opens a dialog for the player. */
    void openDialog(UUID playerId, ModDialogSpec dialog);

    /** Opens a Board2D page for the player. */
    void openBoard2DDialog(UUID playerId, Board2DPage page);

    /** Close any currently open dialog. */
    void closeDialog(UUID playerId);

    // ---- free presentation surfaces --------------------------------------

    /** Prompts the player to load a server resource pack. */
    void sendResourcePackPrompt(UUID playerId, String url, String sha1, boolean required,
                                String promptMini);

    /**
     * Snapshots and clears the player's inventory before temporary game
     * controls; returns whether it succeeded.
     */
    boolean snapshotAndClearInventory(UUID playerId);

    /**
     * Counterpart of snapshotAndClearInventory; callers can use that method's boolean result to
     * decide whether a restore is needed.
     */
    void restoreInventory(UUID playerId);

    /**
     * Places a game control item in a hotbar slot (a null itemId empties it); using it hands
     * control, actionType and choice to ModSessionManager.useHotbarControl.
     */
    void setHotbarControl(UUID playerId, int slot, String itemId, String itemModel,
                          String nameMini, String loreMini, String control,
                          String actionType, String choice, boolean playable);

    // ---- furniture gates -------------------------------------------------

    /**
     * Gives the player a furniture item; using it hands kind and gameId to
     * ModGameEngine.handleFurnitureItemUse.
     */
    void giveFurnitureItem(UUID playerId, String kind, String gameId, String nameMini,
                           String itemModel);

    /**
     * Places one furniture block of the given kind at absolute world coordinates and returns the
     * id of the block it replaced.
     */
    String placeFurnitureBlock(UUID worldId, int x, int y, int z, String kind);

    /**
     * Sets the block at absolute world coordinates back to a kind, such as one that
     * placeFurnitureBlock returned.
     */
    void restoreBlock(UUID worldId, int x, int y, int z, String kind);

    // ---- free seat marker -------------------------------------------------

    /** Spawns an invisible seat marker. */
    UUID spawnSeatMarker(UUID worldId, double x, double y, double z, float yaw);

    /** Removes an entity, such as a seat marker. */
    void removeEntity(UUID worldId, UUID entityId);

    /** Try to sit a player; returns false when seating did not succeed. */
    boolean sitPlayerOnMarker(UUID playerId, UUID markerId, UUID worldId);

    /**
     * standPlayer takes no marker, so removing the marker is a separate removeEntity call.
     */
    void standPlayer(UUID playerId);
}
