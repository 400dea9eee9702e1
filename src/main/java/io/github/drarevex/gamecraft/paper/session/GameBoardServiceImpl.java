/*
 * Shows running sessions' turns to each player by client, the Paper port of the mod's
 * ModBoardService. publish stores the turn as the session's scene, refreshes hotbars and action
 * bars, then shows it: Bedrock players get a form (turn holder only), clients without native
 * dialogs (ViaVersion) a chat board (turn holder, and everyone on the first turn), 2D players the
 * dialog board (turn holder, everyone on the first turn and whoever still has it open), and clients
 * with the GameCraft mod, which say hello on the gamecraft:scene plugin channel, the JSON scene
 * packet the mod engine sends (protocol, kinds and packet layout shared with ModBoardService),
 * each message a writeUTF string as on the proxy channel.
 * Moves come back through isValidChoice (dialog, chat, form, hotbar) or mod action packets.
 */
package io.github.drarevex.gamecraft.paper.session;

import com.google.gson.JsonObject;

import io.github.drarevex.gamecraft.api.GameBoardService;
import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.MenuOption;
import io.github.drarevex.gamecraft.mod.session.ModBoardService;
import io.github.drarevex.gamecraft.mod.session.ModBoardService.Snapshot;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.menu.PaperBoard2DRenderer;
import io.github.drarevex.gamecraft.paper.proxy.ProxyMessagingService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class GameBoardServiceImpl implements GameBoardService, Listener, PluginMessageListener, AutoCloseable {
    /** Plugin channel the GameCraft client mod talks on. */
    public static final String CHANNEL = "gamecraft:scene";
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final GameCraftPlugin plugin;
    private final PaperBoard2DRenderer board2D;
    /** Latest scene per session; its absence marks a session's first publish. */
    private final Map<UUID, Snapshot> activeScenes = new ConcurrentHashMap<>();
    /** Per player, the last UNO scene holding their own cards. */
    private final Map<UUID, Snapshot> privateHands = new ConcurrentHashMap<>();
    private final Set<UUID> moddedClients = ConcurrentHashMap.newKeySet();
    /** Players treated as having the 2D board open, so publish keeps refreshing it. */
    private final Set<UUID> active2DViewers = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> lastActionNanos = new ConcurrentHashMap<>();

    public GameBoardServiceImpl(GameCraftPlugin plugin, PaperBoard2DRenderer board2D) {
        this.plugin = plugin;
        this.board2D = board2D;
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
    }

    private GameSessionManagerImpl sessions() {
        return (GameSessionManagerImpl) plugin.services().sessions();
    }

    public boolean isClientModReady(UUID playerId) { return moddedClients.contains(playerId); }

    boolean isBedrockPlayer(UUID playerId) {
        return plugin.bedrockBridge() != null && plugin.bedrockBridge().isBedrockPlayer(playerId);
    }

    boolean usesLegacyChatFallback(UUID playerId) {
        return plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(playerId);
    }

    boolean supportsItemModelComponent(UUID playerId) {
        return plugin.viaVersion() == null || plugin.viaVersion().supportsItemModelComponent(playerId);
    }

    public boolean is2DGameplayEnabled() {
        return plugin.getConfig().getBoolean("gameplay.enable-2d-mode", true);
    }

    /**
     * Bedrock and chat-fallback players never get 2D, nor anyone with 2D switched off; clients
     * without the mod always do; modded clients follow their profile, AUTO deferring to the config.
     */
    public boolean uses2DMode(UUID playerId) {
        if (playerId == null || isBedrockPlayer(playerId) || usesLegacyChatFallback(playerId) || !is2DGameplayEnabled()) return false;
        if (!moddedClients.contains(playerId)) return true;
        Player player = Bukkit.getPlayer(playerId);
        ProfileStatsStore.RenderMode pref = plugin.storage() == null ? ProfileStatsStore.RenderMode.AUTO
                : plugin.storage().getCachedProfile(playerId, player == null ? "Player" : player.getName()).renderMode();
        if (pref != ProfileStatsStore.RenderMode.AUTO) return pref == ProfileStatsStore.RenderMode.MODE_2D;
        return "2d".equalsIgnoreCase(plugin.getConfig().getString("gameplay.default-modded-mode", "3d"));
    }

    /** Blocked old clients never; otherwise any display works, and 2D gameplay makes everyone ready. */
    boolean isClientReadyOrBedrock(UUID playerId) {
        if (plugin.viaVersion() != null && plugin.viaVersion().isLegacyBlocked(playerId)) return false;
        return isClientModReady(playerId) || isBedrockPlayer(playerId) || usesLegacyChatFallback(playerId) || is2DGameplayEnabled();
    }

    public void mark2DClosed(UUID playerId) {
        if (playerId != null) active2DViewers.remove(playerId);
    }

    public boolean isValidChoice(UUID sessionId, UUID playerId, String actionType, String choice) {
        return ModBoardService.isValidChoice(activeScenes.get(sessionId), sessions().getSession(sessionId).orElse(null), playerId, actionType, choice);
    }

    String currentSceneTitle(UUID sessionId) {
        Snapshot scene = activeScenes.get(sessionId);
        return scene == null ? "" : scene.title();
    }

    @Override
    public void publish(GameSession session, UUID privatePlayerId, String title, List<MenuOption> options, String actionType) {
        World world = Bukkit.getWorld(session.origin().worldId());
        Snapshot snapshot = new Snapshot(session.sessionId(), session.moduleId(), session.origin(), privatePlayerId, title, actionType,
                List.copyOf(options), world == null ? "minecraft:overworld" : world.getKey().asString(),
                ModBoardService.resolveChessBlackPlayer(session));
        boolean firstPublish = activeScenes.put(session.sessionId(), snapshot) == null;
        if ("uno".equals(session.moduleId()) && privatePlayerId != null
                && options.stream().anyMatch(o -> o.id().startsWith("play:") || o.id().startsWith("hand:"))) {
            privateHands.put(privatePlayerId, snapshot);
        }
        sessions().updateGameHotbar(session, privatePlayerId, options, actionType);
        sessions().updateActionBar(session, privatePlayerId, title);
        for (UUID id : session.players()) {
            boolean yourTurn = id.equals(privatePlayerId);
            boolean show;
            if (isBedrockPlayer(id)) show = yourTurn && plugin.getConfig().getBoolean("bedrock.auto-open-forms", true);
            else if (usesLegacyChatFallback(id)) show = yourTurn || firstPublish;
            else show = uses2DMode(id) && plugin.getConfig().getBoolean("gameplay.auto-open-2d-board", true)
                    && (yourTurn || firstPublish || active2DViewers.contains(id));
            if (show) sessions().forOnline(id, p -> show(p, session, snapshot, yourTurn));
        }
        if (ModBoardService.scenePacket(snapshot, privatePlayerId, false).toString().getBytes(StandardCharsets.UTF_8).length > 30_000) {
            plugin.getLogger().warning("Game board state exceeded packet limit for " + session.sessionId());
            return;
        }
        for (UUID viewerId : moddedClients) sessions().forOnline(viewerId, p -> sendSceneTo(p, snapshot));
    }

    /** Form for Bedrock, chat board for old clients, otherwise the 2D dialog with the viewer's options. */
    private void show(Player player, GameSession session, Snapshot snap, boolean yourTurn) {
        UUID id = player.getUniqueId();
        if (isBedrockPlayer(id)) {
            plugin.bedrockBridge().sendBoardForm(player, session, snap.title(), snap.options(), snap.actionType(), yourTurn);
        } else if (usesLegacyChatFallback(id)) {
            plugin.legacyChatRenderer().sendLegacyBoard(player, session, snap.title(), snap.options(), snap.actionType(), yourTurn);
        } else {
            active2DViewers.add(id);
            board2D.showBoard(player, session, snap.title(), ModBoardService.optionsFor2DViewer(snap, yourTurn, privateHands.get(id)),
                    snap.actionType(), yourTurn);
        }
    }

    /** Opens the board surface this player's client supports (hotbar slot 3); only for seated players. */
    void openBoard(Player player, UUID sessionId) {
        GameSession session = sessions().getSession(sessionId).orElse(null);
        Snapshot snap = activeScenes.get(sessionId);
        if (session == null || snap == null || !session.players().contains(player.getUniqueId())) return;
        show(player, session, snap, player.getUniqueId().equals(snap.privatePlayerId()));
    }

    /** UNO hand: the board for Bedrock and 2D players; for modded 3D clients the stored hand, on their turn only. */
    void openHand(Player player, UUID sessionId) {
        UUID id = player.getUniqueId();
        if (isBedrockPlayer(id) || uses2DMode(id)) {
            openBoard(player, sessionId);
            return;
        }
        GameSession session = sessions().getSession(sessionId).orElse(null);
        Snapshot current = activeScenes.get(sessionId);
        Snapshot hand = privateHands.get(id);
        if (session == null || !session.players().contains(id) || !moddedClients.contains(id)) return;
        if (current != null && "uno".equals(current.gameId()) && !id.equals(current.privatePlayerId())) {
            player.sendActionBar(MINI.deserialize("<#FFD43B>Wait for your turn to play cards from your UNO hand.</#FFD43B>"));
        } else if (hand == null || !"uno".equals(hand.gameId()) || !id.equals(hand.privatePlayerId()) || !hand.sessionId().equals(sessionId)) {
            player.sendActionBar(MINI.deserialize("<#ADB5BD>Your UNO hand is not ready right now.</#ADB5BD>"));
        } else {
            JsonObject packet = ModBoardService.scenePacket(hand, id, false);
            packet.addProperty("kind", "open_hand");
            send(player, packet);
        }
    }

    /** Re-renders the player's board after a render-mode change: the 2D board, or back to the 3D scene. */
    public void refreshViewAfterModeSwitch(Player player) {
        UUID id = player.getUniqueId();
        GameSession session = sessions().getPlayerSession(id).orElse(null);
        Snapshot snap = session == null ? null : activeScenes.get(session.sessionId());
        if (snap == null) return;
        sessions().updateGameHotbar(session, snap.privatePlayerId(), snap.options(), snap.actionType());
        if (uses2DMode(id)) {
            openBoard(player, session.sessionId());
        } else {
            active2DViewers.remove(id);
            sessions().forOnline(id, p -> {
                p.closeDialog();
                syncVisibleScenes(p);
            });
        }
    }

    /** Forgets the scene, closes open 2D boards and tells modded clients to drop it. */
    @Override
    public void clear(UUID sessionId) {
        Snapshot removed = activeScenes.remove(sessionId);
        privateHands.values().removeIf(s -> s.sessionId().equals(sessionId));
        sessions().getSession(sessionId).ifPresent(s -> {
            for (UUID id : s.players()) if (active2DViewers.remove(id)) sessions().forOnline(id, Player::closeDialog);
        });
        if (removed == null) return;
        JsonObject packet = packet("clear");
        packet.addProperty("session", sessionId.toString());
        for (UUID viewerId : moddedClients) sessions().forOnline(viewerId, p -> send(p, packet));
    }

    /** The client mod's own toast. */
    public void sendModToast(Player player, String icon, String frame, String title, String subtitle, int accent) {
        JsonObject packet = packet("toast");
        packet.addProperty("icon", icon);
        packet.addProperty("frame", frame);
        packet.addProperty("title", title);
        packet.addProperty("subtitle", subtitle);
        packet.addProperty("accent", accent);
        send(player, packet);
    }

    /** Mod messages: hello (then the scenes in view and furniture), action and open_hand; anything malformed is dropped. */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        JsonObject packet = CHANNEL.equals(channel) && message.length <= 4_096 ? ProxyMessagingService.decodePacket(message) : null;
        if (packet == null) return;
        UUID id = player.getUniqueId();
        try {
            if (packet.get("protocol").getAsInt() != ModBoardService.PROTOCOL) return;
            switch (packet.get("kind").getAsString()) {
                case "hello" -> {
                    moddedClients.add(id);
                    send(player, packet("hello_ack"));
                    syncVisibleScenes(player);
                    if (plugin.furniture() != null) plugin.furniture().sync(player);
                }
                case "action" -> ModBoardService.dispatchAction(packet, activeScenes, sessions(), id, moddedClients,
                        origin -> canView(player, origin), lastActionNanos);
                case "open_hand" -> openHand(player, UUID.fromString(packet.get("session").getAsString()));
                default -> { }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void syncVisibleScenes(Player player) {
        if (moddedClients.contains(player.getUniqueId())) for (Snapshot snap : activeScenes.values()) sendSceneTo(player, snap);
    }

    /** Modded clients within 48 blocks of the table; only the turn holder gets private cards. */
    private void sendSceneTo(Player viewer, Snapshot snap) {
        UUID id = viewer.getUniqueId();
        if (!moddedClients.contains(id) || !canView(viewer, snap.origin())) return;
        send(viewer, ModBoardService.scenePacket(snap, id.equals(snap.privatePlayerId()) ? id : null, id.equals(snap.flippedPlayerId())));
    }

    private static boolean canView(Player player, GameLocation origin) {
        Location at = player.getLocation();
        if (at.getWorld() == null || !at.getWorld().getUID().equals(origin.worldId())) return false;
        double dx = at.getX() - origin.x(), dy = at.getY() - origin.y(), dz = at.getZ() - origin.z();
        return dx * dx + dy * dy + dz * dz <= 48.0 * 48.0;
    }

    private static JsonObject packet(String kind) {
        JsonObject packet = new JsonObject();
        packet.addProperty("protocol", ModBoardService.PROTOCOL);
        packet.addProperty("kind", kind);
        return packet;
    }

    private void send(Player player, JsonObject packet) {
        byte[] encoded = ProxyMessagingService.encodePacket(packet);
        if (encoded != null) player.sendPluginMessage(plugin, CHANNEL, encoded);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        moddedClients.remove(id);
        active2DViewers.remove(id);
        lastActionNanos.remove(id);
        privateHands.remove(id);
    }

    @Override
    public void close() {
        activeScenes.clear();
        privateHands.clear();
        moddedClients.clear();
        active2DViewers.clear();
        lastActionNanos.clear();
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL, this);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
    }
}
