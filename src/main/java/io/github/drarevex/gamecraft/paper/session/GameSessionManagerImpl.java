/*
 * Tracks the Paper plugin's live game sessions, the port of the mod's ModSessionManager.
 * createSession checks the request (shared checks, then each player: online, MatchBehaviorGuard's
 * start rules, a usable client, not already playing), claims every player under a lock, holds their
 * inventories on their own scheduler and starts the module; afterwards it records the start for the
 * guard's cooldown and bStats and opens match chat for two or more players. While a match runs the
 * hotbar holds the controls ([1] Forfeit [2] Status/Draw [3] Board, then the turn's actions), which
 * a right-click with that slot held uses. When a session ends it is removed here: the board, HUD
 * and match chat are cleared, inventories restored, temporary furniture removed and the outcome
 * recorded (ELO through storage, then the DiscordSRV announcement). Quitting mid-match ends it.
 */
package io.github.drarevex.gamecraft.paper.session;

import io.github.drarevex.gamecraft.api.GameAction;
import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionManager;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.api.MenuOption;
import io.github.drarevex.gamecraft.mod.session.ModSessionManager;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.menu.DialogMenuService;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemLore;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class GameSessionManagerImpl implements GameSessionManager, Listener, AutoCloseable {
    static final MiniMessage MINI = MiniMessage.miniMessage();

    private final GameCraftPlugin plugin;
    private final Map<UUID, PaperGameSession> sessions = new ConcurrentHashMap<>();
    /** Each player's one session; removals use the two-argument remove so a session drops only its own mapping. */
    private final Map<UUID, UUID> playerToSession = new ConcurrentHashMap<>();
    /** At most one temporary table per session, removed with the session. */
    private final Map<UUID, UUID> tempFurnitureBySession = new ConcurrentHashMap<>();
    /** Inventories held while playing; each is restored once. */
    private final Map<UUID, ItemStack[]> savedInventories = new ConcurrentHashMap<>();
    /** What each hotbar slot of a playing player does when used. */
    private final Map<UUID, Control[]> hotbars = new ConcurrentHashMap<>();

    /** A hotbar slot's control, the action type of the turn it was set for and its choice. */
    private record Control(String control, String actionType, String choice) { }

    public GameSessionManagerImpl(GameCraftPlugin plugin) {
        this.plugin = plugin;
    }

    GameCraftPlugin plugin() { return plugin; }

    @Override
    public GameSession createSession(String moduleId, List<UUID> players, String difficulty, GameLocation origin,
                                     boolean computerOpponent, int totalPlayers) {
        return createSession(moduleId, players, difficulty, origin, computerOpponent, totalPlayers, Map.of());
    }

    /** Every failure throws before any map is changed; a module failing to start cancels the session. */
    @Override
    public GameSession createSession(String moduleId, List<UUID> players, String difficulty, GameLocation origin,
                                     boolean computerOpponent, int totalPlayers, Map<String, String> properties) {
        GameModule module = ModSessionManager.checkRequest(plugin.moduleManager(), moduleId, players, difficulty, origin, computerOpponent, totalPlayers);
        List<UUID> humans = List.copyOf(players);
        for (UUID id : humans) {
            Player player = Bukkit.getPlayer(id);
            if (player == null || !player.isOnline()) throw new IllegalArgumentException("All players must be online to start a match");
            if (plugin.behaviorGuard() != null) plugin.behaviorGuard().validatePlayerCanStart(player, moduleId);
            if (!plugin.boardService().isClientReadyOrBedrock(id)) {
                throw new IllegalArgumentException("2D mode is disabled; install the GameCraft Fabric/NeoForge client mod (or join via GeyserMC on Bedrock) before playing");
            }
            if (playerToSession.containsKey(id)) throw new IllegalStateException("A player is already in a game session");
        }
        UUID sessionId = UUID.randomUUID();
        PaperGameSession session = new PaperGameSession(this, sessionId, module, humans, totalPlayers,
                difficulty.toLowerCase(Locale.ROOT), origin, computerOpponent, properties == null ? Map.of() : properties);
        synchronized (this) {
            ModSessionManager.claimPlayers(playerToSession, humans, sessionId);
            sessions.put(sessionId, session);
        }
        for (UUID id : humans) {
            forOnline(id, p -> {
                if (ensureInventoryCaptured(p)) p.playSound(PaperGameSession.sound("minecraft:block.note_block.chime", 0.8F, 1.2F));
            });
        }
        try {
            module.onSessionStart(session);
        } catch (RuntimeException exception) {
            session.cancel();
            plugin.getLogger().warning("Game module '" + moduleId + "' failed onSessionStart: " + exception.getMessage());
            throw new IllegalStateException("The game failed to start", exception);
        }
        if (plugin.behaviorGuard() != null) plugin.behaviorGuard().recordMatchStarted(humans);
        if (plugin.metrics() != null) plugin.metrics().recordMatchStarted(moduleId, humans, computerOpponent, totalPlayers);
        if (humans.size() >= 2 && plugin.matchChatService() != null) plugin.matchChatService().onMultiplayerMatchStart(session);
        return session;
    }

    /** Holds and clears the inventory of a player in an IN_PROGRESS session; true once it is held. */
    private boolean ensureInventoryCaptured(Player player) {
        UUID id = player.getUniqueId();
        if (!inGame(id)) return false;
        if (savedInventories.containsKey(id)) return true;
        savedInventories.put(id, player.getInventory().getContents());
        player.getInventory().clear();
        return true;
    }

    /** Gives back a held inventory (once) and forgets the hotbar controls. */
    private void restorePlayer(Player player) {
        hotbars.remove(player.getUniqueId());
        ItemStack[] saved = savedInventories.remove(player.getUniqueId());
        if (saved != null) player.getInventory().setContents(saved);
    }

    private boolean inGame(UUID playerId) {
        return getPlayerSession(playerId).filter(s -> s.state() == GameSessionState.IN_PROGRESS).isPresent();
    }

    @Override public Optional<GameSession> getSession(UUID sessionId) { return Optional.ofNullable(sessions.get(sessionId)); }

    @Override public Optional<GameSession> getPlayerSession(UUID playerId) {
        UUID sid = playerToSession.get(playerId);
        return sid == null ? Optional.empty() : getSession(sid);
    }

    @Override public List<GameSession> getActiveSessions() { return List.copyOf(sessions.values()); }

    /** A temporary table placed for this session goes with it; one for a session already over goes now. */
    public synchronized void removeFurnitureWhenSessionEnds(GameSession session, UUID furnitureId) {
        if (session.state() == GameSessionState.IN_PROGRESS) tempFurnitureBySession.put(session.sessionId(), furnitureId);
        else removeTemporaryFurnitureIfUnused(furnitureId);
    }

    /** Removes a temporary table unless a running session holds it, e.g. after a failed start. */
    public synchronized void removeTemporaryFurnitureIfUnused(UUID furnitureId) {
        if (furnitureId != null && !tempFurnitureBySession.containsValue(furnitureId) && plugin.furniture() != null) {
            plugin.services().scheduler().runGlobal(() -> plugin.furniture().remove(furnitureId));
        }
    }

    /** Called by a session that has ended or been cancelled. */
    void removeSession(PaperGameSession session) {
        UUID sid = session.sessionId();
        if (plugin.boardService() != null) plugin.boardService().clear(sid);
        if (plugin.hudService() != null) plugin.hudService().clearSession(session);
        if (plugin.matchChatService() != null) plugin.matchChatService().onMatchEnd(session);
        UUID tempFurniture;
        synchronized (this) {
            sessions.remove(sid);
            tempFurniture = tempFurnitureBySession.remove(sid);
        }
        for (UUID id : session.players()) {
            playerToSession.remove(id, sid);
            forOnline(id, this::restorePlayer);
        }
        if (tempFurniture != null) removeTemporaryFurnitureIfUnused(tempFurniture);
    }

    /** Records the outcome (stats and ELO), then announces it on Discord with the winner's new rating and streak. */
    void recordMatchOutcome(PaperGameSession session, ProfileStatsStore.MatchOutcome outcome) {
        var storage = plugin.storage();
        if (storage == null) return;
        storage.recordMatch(outcome)
                .thenCompose(done -> outcome.winnerId() == null
                        ? CompletableFuture.completedFuture(Optional.<ProfileStatsStore.PlayerGameStats>empty())
                        : storage.loadPlayerStats(outcome.winnerId(), outcome.gameId()))
                .thenAccept(stats -> {
                    if (plugin.discordSrv() == null) return;
                    plugin.services().scheduler().runGlobal(() -> plugin.discordSrv().announceMatchEnd(session, outcome.winnerId(),
                            outcome.winnerName(), outcome.durationSeconds(),
                            stats.map(ProfileStatsStore.PlayerGameStats::eloRating).orElse(0),
                            stats.map(ProfileStatsStore.PlayerGameStats::winStreak).orElse(0)));
                })
                .exceptionally(error -> {
                    plugin.getLogger().warning("Could not record match " + outcome.matchId() + ": " + error.getMessage());
                    return null;
                });
    }

    /** A player's name with their flag as the viewer can see it; a null id is just the escaped name. */
    String formatFlaggedPlayer(UUID playerId, String name, UUID viewerId) {
        return playerId == null || plugin.flagService() == null ? MiniMessageParser.escape(name)
                : plugin.flagService().formatPlayerMiniForViewer(playerId, name, viewerId);
    }

    /** Runs the action on the player's own scheduler if they are still online then. */
    void forOnline(UUID playerId, Consumer<Player> action) {
        plugin.services().scheduler().runForEntity(playerId, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) action.accept(player);
        }, () -> { });
    }

    void playSound(UUID playerId, String soundId, float volume, float pitch) {
        forOnline(playerId, p -> p.playSound(PaperGameSession.sound(soundId, volume, pitch)));
    }

    /** The turn bar for every online player still in the match. */
    void updateActionBar(GameSession session, UUID privatePlayerId, String title) {
        for (UUID id : session.players()) {
            forOnline(id, p -> {
                if (inGame(id)) p.sendActionBar(MINI.deserialize(ModSessionManager.actionBarText(session, privatePlayerId, id, title)));
            });
        }
    }

    /** Sets each player's hotbar to the shared layout; capture is retried here for players skipped at start. */
    void updateGameHotbar(GameSession session, UUID privatePlayerId, List<MenuOption> options, String actionType) {
        GameBoardServiceImpl boards = plugin.boardService();
        for (UUID id : session.players()) {
            forOnline(id, p -> {
                if (!ensureInventoryCaptured(p)) return;
                Control[] slots = new Control[8];
                for (int slot = 0; slot < 8; slot++) p.getInventory().setItem(slot, null);
                for (ModSessionManager.HotbarControl c : ModSessionManager.hotbarLayout(session, id, privatePlayerId, options,
                        boards.isBedrockPlayer(id), boards.usesLegacyChatFallback(id), boards.supportsItemModelComponent(id), boards.uses2DMode(id))) {
                    ItemStack item = ItemStack.of(Material.matchMaterial(c.itemId()));
                    item.setData(DataComponentTypes.ITEM_NAME, MINI.deserialize(c.nameMini()));
                    item.setData(DataComponentTypes.LORE, ItemLore.lore(List.of(MINI.deserialize(c.loreMini()))));
                    if (c.model() != null) item.setData(DataComponentTypes.ITEM_MODEL, Key.key("gamecraft", c.model()));
                    p.getInventory().setItem(c.slot(), item);
                    slots[c.slot()] = new Control(c.control(), actionType, c.choice());
                }
                hotbars.put(id, slots);
            });
        }
    }

    /** A main-hand right-click with a control slot held uses that control instead. */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || !event.getAction().isRightClick()) return;
        Player player = event.getPlayer();
        Control[] slots = hotbars.get(player.getUniqueId());
        int held = player.getInventory().getHeldItemSlot();
        if (slots == null || held >= slots.length || slots[held] == null) return;
        event.setCancelled(true);
        useHotbarControl(player, slots[held]);
    }

    private void useHotbarControl(Player player, Control control) {
        UUID id = player.getUniqueId();
        GameSession session = getPlayerSession(id).filter(s -> s.state() == GameSessionState.IN_PROGRESS).orElse(null);
        if (session == null) return;
        player.playSound(PaperGameSession.sound("minecraft:ui.button.click", 0.65F, 1.15F));
        GameBoardServiceImpl boards = plugin.boardService();
        switch (control.control()) {
            case "forfeit" -> openForfeitDialog(player);
            case "draw" -> session.sendAction(new GameAction(control.actionType(), id, Map.of("choice", "draw-offer")));
            case "open-hand" -> boards.openHand(player, session.sessionId());
            case "open-2d-board", "bedrock-board" -> boards.openBoard(player, session.sessionId());
            case "help", "status" -> showDialog(player, "<gradient:#FFB703:#FB8500><bold>✦ Match Controls</bold></gradient>",
                    ModSessionManager.matchControlLines(session, boards.currentSceneTitle(session.sessionId()), boards.uses2DMode(id)),
                    DialogType.notice(button("<#51CF66>Back to Game</#51CF66>", null, null)));
            case "action" -> {
                if (boards.isValidChoice(session.sessionId(), id, control.actionType(), control.choice())) {
                    session.sendAction(new GameAction(control.actionType(), id, Map.of("choice", control.choice())));
                }
            }
            default -> { }
        }
    }

    /** Confirming runs "/gc forfeit" as the player; the other button only closes. */
    private void openForfeitDialog(Player player) {
        showDialog(player, "<#FF6B6B><bold>Forfeit Match?</bold></#FF6B6B>",
                List.of("<#ADB5BD>Are you sure you want to forfeit? Your saved inventory will be restored immediately.</#ADB5BD>"),
                DialogType.confirmation(button("<#FF6B6B>Forfeit Match</#FF6B6B>", "<#ADB5BD>End match now</#ADB5BD>", "gc forfeit"),
                        button("<#51CF66>Keep Playing</#51CF66>", null, null)));
    }

    /** A 140-wide button that runs the command as the clicking player, or only closes when the command is null. */
    private static ActionButton button(String labelMini, String tooltipMini, String command) {
        ActionButton.Builder builder = ActionButton.builder(MINI.deserialize(labelMini)).width(140);
        if (tooltipMini != null) builder.tooltip(MINI.deserialize(tooltipMini));
        if (command != null) builder.action(DialogAction.customClick((view, audience) -> {
            if (audience instanceof Player clicked) clicked.performCommand(command);
        }, DialogMenuService.singleUseOptions()));
        return builder.build();
    }

    private static void showDialog(Player player, String titleMini, List<String> lines, DialogType type) {
        List<DialogBody> body = new ArrayList<>();
        for (String line : lines) body.add(DialogBody.plainMessage(MINI.deserialize(line)));
        player.showDialog(Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MINI.deserialize(titleMini)).canCloseWithEscape(true).pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE).body(body).build())
                .type(type)));
    }

    /**
     * The inventory comes back first, while the player is still here; then the match ends, won by
     * the other player of a two-human match without a computer.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        restorePlayer(player);
        getPlayerSession(id).ifPresent(session -> {
            UUID winner = session.players().size() == 2 && !session.isComputerOpponent()
                    ? session.players().stream().filter(other -> !other.equals(id)).findFirst().orElse(null)
                    : null;
            session.broadcastMessage("<#FFD43B>" + MiniMessageParser.escape(session.playerName(id)) + " disconnected.</#FFD43B>");
            session.end(winner);
        });
    }

    /** Cancels every session and gives back the inventories still held, on the calling thread. */
    @Override
    public void close() {
        for (PaperGameSession session : new ArrayList<>(sessions.values())) session.cancel();
        for (UUID id : new ArrayList<>(savedInventories.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) restorePlayer(player);
        }
        sessions.clear();
        playerToSession.clear();
        tempFurnitureBySession.clear();
        savedInventories.clear();
        hotbars.clear();
    }
}
