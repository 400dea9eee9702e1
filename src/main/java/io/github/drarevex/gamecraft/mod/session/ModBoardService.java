/*
 * Connects running game sessions to each player's board display. A game module calls publish with
 * the current turn's title and options. That state is stored per session and sent to the hotbar
 * and action bar, to auto-opened 2D dialogs, to chat menus for clients without native dialogs, to
 * Bedrock forms, and as JSON scene packets to clients that sent a hello. Each player's
 * capabilities come from config, the ViaVersion protocol, a test on the UUID's high bits and a
 * stored render-mode preference. Incoming client messages enter through onClientMessage, and
 * action packets are checked against the stored snapshot before they reach the session. All state
 * lives in concurrent maps; clear, onPlayerQuit and close remove it per session, per player or
 * entirely.
 */
package io.github.drarevex.gamecraft.mod.session;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.drarevex.gamecraft.api.GameAction;
import io.github.drarevex.gamecraft.api.GameBoardService;
import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionManager;
import io.github.drarevex.gamecraft.api.MatchTimerConfig;
import io.github.drarevex.gamecraft.api.MenuOption;
import io.github.drarevex.gamecraft.mod.ModDialogSpec;
import io.github.drarevex.gamecraft.mod.ModPlatform;
import io.github.drarevex.gamecraft.mod.board2d.Board2DPage;
import io.github.drarevex.gamecraft.mod.board2d.Rhea2DBoardEngine;
import io.github.drarevex.gamecraft.mod.compat.ViaProtocolSupport;
import io.github.drarevex.gamecraft.mod.config.ModConfig;
import io.github.drarevex.gamecraft.mod.furniture.ModFurnitureManager;
import io.github.drarevex.gamecraft.mod.stats.ModDatabaseStore;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class ModBoardService implements GameBoardService {
    /**
     * Version stamped on every outgoing packet; an incoming message carrying any other value is
     * ignored.
     */
    public static final int PROTOCOL = 1;
    /**
     * publish measures the UTF-8 size of one scene packet against this limit and, if it is over,
     * skips only the scene-packet broadcast; hotbar, dialogs and chat have already been queued by
     * then.
     */
    private static final int MAX_PAYLOAD_BYTES = 30_000;
    /**
     * canView compares against the squared distance so no square root is needed: a 48-block radius
     * gives 2304.
     */
    private static final double VIEW_DISTANCE_SQUARED = 48.0 * 48.0;

    private final ModPlatform platform;
    private final ModConfig config;
    private final ModSessionManager sessions;
    private final ModFurnitureManager furniture;
    /**
     * Attached after construction and read on other threads; while it is null, uses2DMode treats
     * every profile preference as AUTO.
     */
    private volatile ModDatabaseStore database;
    /**
     * Latest snapshot per session id. Whether a key is present is also how publish tells a
     * session's first publish from later ones.
     */
    private final Map<UUID, Snapshot> activeScenes = new ConcurrentHashMap<>();
    /**
     * Per player, the last UNO snapshot that carried that player's own play:/hand: card options.
     * Each new turn replaces it, and while someone else has the turn it lets the player still see
     * their cards.
     */
    private final Map<UUID, Snapshot> privateHands = new ConcurrentHashMap<>();
    /**
     * Players who sent a hello packet; only they receive scene packets or may act through action
     * packets.
     */
    private final Set<UUID> moddedClients = ConcurrentHashMap.newKeySet();
    /**
     * Players currently treated as having a 2D board open. publish keeps refreshing them, and
     * clear and refreshViewAfterModeSwitch close and remove them.
     */
    private final Set<UUID> active2DViewers = ConcurrentHashMap.newKeySet();
    /**
     * System.nanoTime of each player's last action attempt that passed validation, used for
     * throttling in handleAction.
     */
    private final Map<UUID, Long> lastActionNanos = new ConcurrentHashMap<>();

    public ModBoardService(ModPlatform platform, ModConfig config, ModSessionManager sessions, ModFurnitureManager furniture) {
        this.platform = platform;
        this.config = config;
        this.sessions = sessions;
        this.furniture = furniture;
    }

    public void attachDatabase(ModDatabaseStore database) { this.database = database; }

    public boolean isClientModReady(UUID playerId) { return moddedClients.contains(playerId); }

    /**
     * Returns true only when Bedrock support is enabled and the UUID's most significant 64 bits
     * are all zero; a null id gives false.
     */
    public boolean isBedrockPlayer(UUID playerId) {
        return playerId != null && config.bedrockEnabled() && playerId.getMostSignificantBits() == 0L;
    }

    /** Minecraft protocol of a client via ViaVersion (−1 if unknown). */
    public int playerProtocol(UUID playerId) {
        // Returns -1 when the ViaVersion integration is off or the library is not present, and the
        // other compatibility checks receive that -1 as their protocol.
        if (!config.viaVersionEnabled() || !ViaProtocolSupport.isAvailable()) return -1;
        return ViaProtocolSupport.playerProtocol(playerId);
    }

    public String clientVersionLabel(UUID playerId) {
        return ViaProtocolSupport.describeProtocol(playerProtocol(playerId));
    }

    public boolean usesLegacyChatFallback(UUID playerId) {
        // The chat fallback applies only when ViaVersion integration is on and the player is not
        // Bedrock. The modes "allow-dialog" and "block" both rule it out, and any other mode falls
        // through to the protocol test. Example: mode "chat" with a client lacking native dialogs
        // gives true.
        if (!config.viaVersionEnabled() || isBedrockPlayer(playerId)) return false;
        String mode = config.viaVersionLegacyMode();
        if ("allow-dialog".equalsIgnoreCase(mode)) return false;
        if ("block".equalsIgnoreCase(mode)) return false;
        // Chat fallback only for clients without native dialogs
        return !ViaProtocolSupport.supportsNativeDialogs(playerProtocol(playerId));
    }

    public boolean isLegacyBlocked(UUID playerId) {
        if (!config.viaVersionEnabled() || isBedrockPlayer(playerId)) return false;
        // Only the "block" mode blocks, and only clients whose protocol lacks native dialogs;
        // isClientReadyOrBedrock rejects such players.
        return "block".equalsIgnoreCase(config.viaVersionLegacyMode())
                && !ViaProtocolSupport.supportsNativeDialogs(playerProtocol(playerId));
    }

    public boolean supportsItemModelComponent(UUID playerId) {
        // With the ViaVersion integration off, every client is assumed to support the component.
        return !config.viaVersionEnabled() || ViaProtocolSupport.supportsItemModelComponent(playerProtocol(playerId));
    }

    public boolean supportsAdvancementToasts(UUID playerId) {
        return !config.viaVersionEnabled() || ViaProtocolSupport.supportsAdvancementToasts(playerProtocol(playerId));
    }

    /** True when the 2D board dialogs should be used for this player. */
    public boolean uses2DMode(UUID playerId) {
        // Checks run in order. Bedrock and chat-fallback players never get 2D, then the global
        // switch applies, then unmodded clients always get 2D. Modded clients follow their profile
        // preference, and AUTO defers to the config default. Example: modded client, AUTO
        // preference, default "3d" gives false.
        if (playerId == null || isBedrockPlayer(playerId) || usesLegacyChatFallback(playerId)) return false;
        if (!config.enable2DMode()) return false;
        if (!moddedClients.contains(playerId)) return true;
        // Reads the volatile field once so the null check and the lookup use the same reference.
        ModDatabaseStore db = database;
        ProfileStatsStore.RenderMode pref = db != null
                ? db.getCachedProfile(playerId, platform.playerName(playerId)).renderMode()
                : ProfileStatsStore.RenderMode.AUTO;
        if (pref == ProfileStatsStore.RenderMode.MODE_2D) return true;
        if (pref == ProfileStatsStore.RenderMode.MODE_3D) return false;
        return "2d".equalsIgnoreCase(config.defaultModdedMode());
    }

    public boolean isClientReadyOrBedrock(UUID playerId) {
        // Blocked legacy clients are rejected first. Otherwise any supported display counts, and
        // enabling 2D mode makes every remaining player ready.
        if (isLegacyBlocked(playerId)) return false;
        return isClientModReady(playerId) || isBedrockPlayer(playerId) || usesLegacyChatFallback(playerId) || config.enable2DMode();
    }

    public void mark2DClosed(UUID playerId) {
        if (playerId != null) active2DViewers.remove(playerId);
    }

    public boolean isValidChoice(UUID sessionId, UUID playerId, String actionType, String choice) {
        // The actionType must match the current scene. In chess or checkers a "draw-offer" is
        // accepted from any seated player, even off-turn, once at least two players are seated.
        // Every other choice must come from the turn holder and be one of the offered option ids,
        // so a scene with no private player rejects them all.
        return isValidChoice(activeScenes.get(sessionId), sessions.getSession(sessionId).orElse(null), playerId, actionType, choice);
    }

    /** The choice rule above for a stored scene and its session, shared with the Paper board service. */
    public static boolean isValidChoice(Snapshot snapshot, GameSession session, UUID playerId, String actionType, String choice) {
        if (snapshot == null || !snapshot.actionType().equals(actionType)) return false;
        if ("draw-offer".equals(choice) && ("chess".equals(snapshot.gameId()) || "checkers".equals(snapshot.gameId()))) {
            return session != null && session.players().contains(playerId) && session.players().size() >= 2;
        }
        return snapshot.privatePlayerId() != null
                && snapshot.privatePlayerId().equals(playerId)
                && snapshot.options().stream().anyMatch(o -> o.id().equals(choice));
    }

    public String currentSceneTitle(UUID sessionId) {
        Snapshot s = activeScenes.get(sessionId);
        // Returns an empty string when the session has no active scene.
        return s == null ? "" : s.title();
    }

    @Override
    public void publish(GameSession session, UUID privatePlayerId, String title, List<MenuOption> options, String actionType) {
        // Evaluated before the put below, so it is true only on the session's first publish since
        // it was last cleared.
        boolean firstPublish = !activeScenes.containsKey(session.sessionId());
        String worldKey = platform.worldKeyForId(session.origin().worldId());
        // Falls back to the overworld key when the platform cannot map the world id; this key is
        // written into scene packets.
        if (worldKey == null) worldKey = "minecraft:overworld";
        // Records the seat-1 chess player so sendSceneTo can mark that viewer's packet as flipped.
        UUID flippedPlayerId = resolveChessBlackPlayer(session);
        // List.copyOf stores an immutable copy, so later changes to the caller's list do not alter
        // the stored scene.
        Snapshot snapshot = new Snapshot(session.sessionId(), session.moduleId(), session.origin(), privatePlayerId, title, actionType, List.copyOf(options), worldKey, flippedPlayerId);
        activeScenes.put(session.sessionId(), snapshot);
        // Only UNO snapshots that include the turn holder's own cards are kept as their private
        // hand, for optionsFor2DViewer and openHand to read later.
        if ("uno".equals(session.moduleId()) && privatePlayerId != null && options.stream()
                .anyMatch(o -> o.id().startsWith("play:") || o.id().startsWith("hand:"))) {
            privateHands.put(privatePlayerId, snapshot);
        }
        // These two updates run on the calling thread, before any of the main-thread tasks queued
        // below.
        sessions.updateGameHotbar(session, privatePlayerId, options, actionType);
        sessions.updateActionBar(session, privatePlayerId, title);
        // Bedrock forms open automatically only for the player whose turn it is.
        if (privatePlayerId != null && isBedrockPlayer(privatePlayerId) && config.bedrockAutoOpenForms()) {
            platform.runMainThread(() -> openBoardDialog(privatePlayerId, session.sessionId()));
        }
        // 2D auto-open: the player whose turn it is, everyone on the first board, and players already viewing
        if (config.autoOpen2DBoard()) {
            // Example: three 2D players and a later publish with A to move. A is shown because it
            // is A's turn, B is shown only if still in active2DViewers, and C is skipped. Each
            // shown player is added back to active2DViewers so the next publish refreshes them
            // too.
            for (UUID participantId : session.players()) {
                if (!uses2DMode(participantId)) continue;
                boolean yourTurn = privatePlayerId != null && privatePlayerId.equals(participantId);
                boolean shouldShow = yourTurn || firstPublish || active2DViewers.contains(participantId);
                if (!shouldShow) continue;
                active2DViewers.add(participantId);
                // The online check sits inside the task because the player may leave before it
                // runs; the lambda uses this publish's snapshot, not whatever is stored later.
                platform.runMainThread(() -> {
                    if (platform.isOnline(participantId)) show2DBoard(participantId, session, snapshot, yourTurn);
                });
            }
        }
        // Chat fallback for clients without native dialogs
        for (UUID participantId : session.players()) {
            // Chat boards go to the turn holder on every publish but to other players only on the
            // first publish, which keeps their chat from filling with repeats.
            if (!usesLegacyChatFallback(participantId)) continue;
            boolean yourTurn = privatePlayerId != null && privatePlayerId.equals(participantId);
            if (!yourTurn && !firstPublish) continue;
            platform.runMainThread(() -> {
                if (platform.isOnline(participantId)) sendLegacyChatBoard(participantId, session, snapshot, yourTurn);
            });
        }
        // Scene packets for modded clients in view range, unless the payload is too large
        String testPayload = scenePacket(snapshot, privatePlayerId, false).toString();
        if (testPayload.getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD_BYTES) {
            platform.logger().warning("Game board state exceeded packet limit for " + session.sessionId());
            return;
        }
        // Every online player is offered the scene; sendSceneTo keeps only modded clients within
        // view range.
        platform.runMainThread(() -> {
            for (UUID viewerId : platform.onlinePlayerIds()) sendSceneTo(viewerId, snapshot);
        });
    }

    @Override
    public void clear(UUID sessionId) {
        // A missing scene still lets the hand entries and open 2D dialogs be cleaned up, but no
        // clear packet is broadcast.
        Snapshot removed = activeScenes.remove(sessionId);
        privateHands.entrySet().removeIf(e -> e.getValue().sessionId().equals(sessionId));
        // Dialogs close only for players marked as 2D viewers, and only if the session can still
        // be looked up.
        sessions.getSession(sessionId).ifPresent(s -> {
            for (UUID pid : s.players()) {
                if (active2DViewers.remove(pid)) platform.runMainThread(() -> {
                    if (platform.isOnline(pid)) platform.closeDialog(pid);
                });
            }
        });
        if (removed == null) return;
        JsonObject packet = new JsonObject();
        packet.addProperty("protocol", PROTOCOL);
        packet.addProperty("kind", "clear");
        packet.addProperty("session", sessionId.toString());
        String json = packet.toString();
        platform.runMainThread(() -> {
            // Sent to all modded online clients regardless of distance, so a client that got the
            // scene earlier can drop it after walking away.
            for (UUID viewerId : platform.onlinePlayerIds()) {
                if (moddedClients.contains(viewerId)) platform.sendScenePacket(viewerId, json);
            }
        });
    }

    /** Sends a toast: a scene packet for modded clients, the action bar where advancement toasts are unsupported, otherwise a fallback toast. */
    public void sendToast(UUID playerId, String iconModel, String titleMini, String subtitleMini, String frame) {
        // A title that is blank after markup is stripped cancels the toast; a blank icon or frame
        // falls back to defaults.
        if (playerId == null || !config.toastsEnabled()) return;
        String safeIcon = iconModel == null || iconModel.isBlank() ? "gamecraft-control" : iconModel;
        String safeFrame = frame == null || frame.isBlank() ? "info" : frame;
        String plainTitle = MiniMessageParser.plainText(titleMini);
        String plainSub = MiniMessageParser.plainText(subtitleMini);
        if (plainTitle.isBlank()) return;
        // The frame name selects the accent colour; any unlisted frame, including the default
        // "info", gets the last colour.
        int frameColor = switch (safeFrame) {
            case "goal", "turn" -> 0xFF51CF66;
            case "challenge", "victory" -> 0xFFFFD43B;
            case "warning", "danger" -> 0xFFFF6B6B;
            default -> 0xFF4DABF7;
        };
        // The delivery route is chosen on the main thread. Modded clients get a toast packet with
        // plain text, clients without advancement toasts get the MiniMessage text in the action
        // bar, and all others get the platform's fallback toast.
        platform.runMainThread(() -> {
            if (!platform.isOnline(playerId)) return;
            if (moddedClients.contains(playerId)) {
                JsonObject packet = new JsonObject();
                packet.addProperty("protocol", PROTOCOL);
                packet.addProperty("kind", "toast");
                packet.addProperty("icon", safeIcon);
                packet.addProperty("frame", safeFrame);
                packet.addProperty("title", plainTitle);
                packet.addProperty("subtitle", plainSub);
                packet.addProperty("accent", frameColor);
                platform.sendScenePacket(playerId, packet.toString());
                return;
            }
            if (!supportsAdvancementToasts(playerId)) {
                // The subtitle is judged by its plain text. Example: subtitleMini "<red></red>"
                // strips to empty, so only the title is shown.
                platform.sendActionBar(playerId, plainSub.isEmpty() ? titleMini : titleMini + " <dark_gray>•</dark_gray> " + subtitleMini);
                return;
            }
            platform.sendFallbackToast(playerId, safeIcon, titleMini, subtitleMini, safeFrame);
        });
    }

    public void onClientMessage(UUID playerId, String json) {
        // Empty or oversized messages (over 4096 characters) are dropped before parsing.
        if (json == null || json.isBlank() || json.length() > 4_096) return;
        try {
            // Non-object JSON, missing "protocol" or "kind" fields and malformed session UUIDs all
            // throw runtime exceptions, which the catch below swallows, so bad input is dropped
            // silently.
            JsonObject packet = JsonParser.parseString(json).getAsJsonObject();
            if (packet.get("protocol").getAsInt() != PROTOCOL) return;
            switch (packet.get("kind").getAsString()) {
                case "hello" -> {
                    // The client is registered before syncVisibleScenes runs, because that method
                    // sends nothing to players not in moddedClients.
                    moddedClients.add(playerId);
                    JsonObject ack = new JsonObject();
                    ack.addProperty("protocol", PROTOCOL);
                    ack.addProperty("kind", "hello_ack");
                    platform.sendScenePacket(playerId, ack.toString());
                    syncVisibleScenes(playerId);
                    furniture.sync(playerId);
                }
                case "action" -> handleAction(playerId, packet);
                case "open_hand" -> {
                    // No prior hello is required to reach this branch, but openHand's packet path
                    // still checks moddedClients.
                    UUID sessionId = UUID.fromString(packet.get("session").getAsString());
                    openHand(playerId, sessionId);
                }
                default -> { }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void handleAction(UUID playerId, JsonObject packet) {
        dispatchAction(packet, activeScenes, sessions, playerId, moddedClients, origin -> canView(playerId, origin), lastActionNanos);
    }

    /**
     * Checks a client "action" packet against the stored scene and sends it to the session; shared
     * with the Paper board service, which passes its own maps and view test.
     */
    public static void dispatchAction(JsonObject packet, Map<UUID, Snapshot> activeScenes, GameSessionManager sessions, UUID playerId,
                                      Set<UUID> moddedClients, Predicate<GameLocation> canView, Map<UUID, Long> lastActionNanos) {
        UUID sessionId = UUID.fromString(packet.get("session").getAsString());
        Snapshot snapshot = activeScenes.get(sessionId);
        GameSession session = sessions.getSession(sessionId).orElse(null);
        // Rejects the action unless the scene and session exist, the sender is seated, and, for a
        // private scene, the sender holds the turn.
        if (snapshot == null || session == null || !session.players().contains(playerId) || (snapshot.privatePlayerId() != null && !snapshot.privatePlayerId().equals(playerId))) return;
        // The scene must belong to the session's module, and the sender must be a modded client
        // within 48 blocks of the board in the same world.
        if (!snapshot.gameId().equals(session.moduleId()) || !moddedClients.contains(playerId) || !canView.test(snapshot.origin())) return;
        String actionType = packet.get("actionType").getAsString();
        String choice = packet.get("choice").getAsString();
        // Unlike isValidChoice, this path has no draw-offer exception: the choice must be an
        // offered option id.
        if (!snapshot.actionType().equals(actionType) || snapshot.options().stream().noneMatch(o -> o.id().equals(choice))) return;
        long now = System.nanoTime();
        // The timestamp is stored before the comparison, so an attempt dropped by the throttle
        // also restarts the 60 ms (60,000,000 ns) window.
        Long prev = lastActionNanos.put(playerId, now);
        if (prev != null && now - prev < 60_000_000L) return;
        // The chosen option id reaches the session as the "choice" entry of the action's data.
        session.sendAction(new GameAction(actionType, playerId, Map.of("choice", choice)));
    }

    /** Opens the best board surface this viewer supports. */
    public void open2DBoard(UUID playerId, UUID sessionId) {
        // Bedrock players get the form instead of a 2D board; unknown sessions, missing scenes and
        // non-participants are ignored.
        if (isBedrockPlayer(playerId)) { openBoardDialog(playerId, sessionId); return; }
        GameSession session = sessions.getSession(sessionId).orElse(null);
        Snapshot snap = activeScenes.get(sessionId);
        if (session == null || snap == null || !session.players().contains(playerId)) return;
        boolean yourTurn = snap.privatePlayerId() != null && snap.privatePlayerId().equals(playerId);
        // Chat-fallback players get the chat board and are not added to active2DViewers, so
        // publish refreshes them by its own chat rules.
        if (usesLegacyChatFallback(playerId)) {
            sendLegacyChatBoard(playerId, session, snap, yourTurn); return;
        }
        active2DViewers.add(playerId);
        show2DBoard(playerId, session, snap, yourTurn);
    }

    private void sendLegacyChatBoard(UUID playerId, GameSession session, Snapshot snap, boolean yourTurn) {
        // Sends a header line, then the status text, then, only on the player's turn, clickable
        // options that run "/gc _choice <session> <actionType> <id>".
        platform.sendChat(playerId, "<gold><bold>✦ " + MiniMessageParser.escape(session.moduleId().toUpperCase(Locale.ROOT)) + "</bold></gold> "
                + (yourTurn ? "<green><bold>YOUR TURN</bold></green>" : "<yellow>Waiting…</yellow>")
                + " <dark_gray>•</dark_gray> <aqua>" + MiniMessageParser.escape(snap.title()) + "</aqua>");
        // The first option with id "status" or "board" carries the board text in its description
        // lines.
        MenuOption status = snap.options().stream().filter(o -> o.id().equals("status") || o.id().equals("board")).findFirst().orElse(null);
        if (status != null) {
            if (status.title() != null && !status.title().isBlank())
                platform.sendChat(playerId, "<#FFD43B>" + MiniMessageParser.escape(status.title()) + "</#FFD43B>");
            // Seat 1 in chess sees the board lines rotated, matching the flipped scene packet for
            // that seat.
            boolean flipChess = "chess".equals(session.moduleId()) && session.seatOf(playerId) == 1;
            for (String line : Rhea2DBoardEngine.orientChessBoardLines(status.description(), flipChess)) {
                // Clue, ownership and per-seat piece lines are skipped.
                if (line.startsWith("Clues r") || line.startsWith("Owned:") || line.matches("Seat \\d+ pieces:.*")) continue;
                // A leading "Seat N •" becomes a bullet and a trailing "[#N]" tag is removed.
                // Example: "Seat 2 • Bob [#7]" becomes "• Bob".
                String clean = line.replaceFirst("^Seat \\d+\\s*•\\s*", "• ").replaceAll("\\s*\\[#\\d+\\]$", "");
                platform.sendChat(playerId, "<#E9ECEF>" + MiniMessageParser.escape(clean) + "</#E9ECEF>");
            }
        }
        if (!yourTurn) return;
        // When destination options exist, move options are hidden so only the destination step is
        // offered.
        boolean hasDest = snap.options().stream().anyMatch(o -> o.id().startsWith("destination:"));
        int shown = 0;
        for (MenuOption opt : snap.options()) {
            String id = opt.id();
            if (id.equals("status") || id.equals("board") || id.startsWith("selected:") || id.startsWith("promoting:")) continue;
            if (id.startsWith("hand:")) continue;
            if (hasDest && id.startsWith("move:")) continue;
            // Counted with pre-increment, so at most 24 options are sent and the 25th ends the
            // loop.
            if (++shown > 24) break;
            String cmd = "/gc _choice " + session.sessionId() + " " + snap.actionType() + " " + id;
            // The hover text is the option's first description line, or its title when there is
            // none.
            platform.sendClickableChat(playerId, "  ", "<yellow>[" + MiniMessageParser.escape(opt.title()) + "]</yellow>", cmd,
                    opt.description().isEmpty() ? "<gray>" + MiniMessageParser.escape(opt.title()) + "</gray>"
                            : "<gray>" + MiniMessageParser.escape(opt.description().get(0)) + "</gray>");
        }
    }

    private void show2DBoard(UUID playerId, GameSession session, Snapshot snap, boolean yourTurn) {
        String playersLine = buildFlaggedMatchLine(session, playerId);
        List<MenuOption> viewerOptions = optionsFor2DViewer(snap, yourTurn, privateHands.get(playerId));
        // Only the chess seat-1 player's board is flipped; whether the viewer has the client mod
        // is passed to the renderer.
        boolean flipBoard = "chess".equals(session.moduleId()) && session.seatOf(playerId) == 1;
        Board2DPage page = Rhea2DBoardEngine.render(session.sessionId(), session.moduleId(), snap.title(),
                viewerOptions, snap.actionType(), yourTurn, isClientModReady(playerId), playersLine, flipBoard);
        platform.openBoard2DDialog(playerId, page);
    }

    /**
     * Hides other players' cards; for UNO, adds the viewer's own stored hand (or none) as
     * non-playable "hand:" entries. Shared with the Paper board service.
     */
    public static List<MenuOption> optionsFor2DViewer(Snapshot snap, boolean yourTurn, Snapshot ownHand) {
        // The turn holder sees every option, cards included.
        if (yourTurn) return snap.options();
        List<MenuOption> filtered = new ArrayList<>();
        for (MenuOption opt : snap.options()) {
            // Other viewers lose all play: and hand: options from the shared scene.
            if (!opt.id().startsWith("play:") && !opt.id().startsWith("hand:")) filtered.add(opt);
        }
        // For UNO, the viewer's stored hand is added back only if it belongs to this session, so a
        // hand left over from another game is ignored.
        if ("uno".equals(snap.gameId())) {
            if (ownHand != null && ownHand.sessionId().equals(snap.sessionId())) {
                for (MenuOption card : ownHand.options()) {
                    if (!card.id().startsWith("play:") && !card.id().startsWith("hand:")) continue;
                    // substring(5) drops the "play:" prefix. Example: "play:r5" titled "Play Red
                    // 5" becomes the non-playable "hand:r5" titled "Hold Red 5".
                    String holdId = card.id().startsWith("play:") ? "hand:" + card.id().substring(5) : card.id();
                    String holdTitle = card.title().replaceFirst("^Play\\s+", "Hold ");
                    filtered.add(new MenuOption(holdId, holdTitle, card.description()));
                }
            }
        }
        return filtered;
    }

    /**
     * Builds the shared match line shown on 2D boards:
     * flagged players, (You) labels, computer opponent, and active timer.
     */
    private String buildFlaggedMatchLine(GameSession session, UUID viewerId) {
        StringBuilder sb = new StringBuilder();
        // Players are joined with "vs" in seat-list order: the viewer in green with "(You)",
        // everyone else in yellow.
        for (int i = 0; i < session.players().size(); i++) {
            UUID pid = session.players().get(i);
            if (i > 0) sb.append(" <dark_gray>vs</dark_gray> ");
            String badge = sessions.formatFlaggedPlayer(pid, session.playerName(pid), false);
            if (pid.equals(viewerId)) {
                sb.append("<#51CF66><bold>").append(badge).append(" (You)</bold></#51CF66>");
            } else {
                sb.append("<#FFD43B>").append(badge).append("</#FFD43B>");
            }
        }
        // The computer opponent is appended after the seated players, then the timer summary if
        // the match is timed.
        if (session.isComputerOpponent()) {
            sb.append(" <dark_gray>vs</dark_gray> <#E599F7>🤖 Computer (").append(session.difficulty()).append(")</#E599F7>");
        }
        MatchTimerConfig timerCfg = MatchTimerConfig.fromProperties(session.properties(), session.moduleId());
        if (timerCfg.isTimed()) {
            sb.append(" <dark_gray>•</dark_gray> <#FFD43B>⏱ ")
              .append(MiniMessageParser.escape(timerCfg.summaryLabel(session.moduleId())))
              .append("</#FFD43B>");
        }
        return sb.toString();
    }

    /** Re-renders the active board after a profile render-mode change (no session/board reset). */
    public void refreshViewAfterModeSwitch(UUID playerId) {
        // Does nothing when the player has no session or the session has no active scene.
        GameSession session = sessions.getPlayerSession(playerId).orElse(null);
        if (session == null) return;
        Snapshot snap = activeScenes.get(session.sessionId());
        if (snap == null) return;
        // The hotbar is rebuilt for the snapshot's turn holder, so the 3D hotbar stays consistent
        // whichever view is chosen.
        sessions.updateGameHotbar(session, snap.privatePlayerId(), snap.options(), snap.actionType());
        if (uses2DMode(playerId)) {
            open2DBoard(playerId, session.sessionId());
        } else {
            // Leaving 2D mode closes the dialog and pushes scene packets on the main thread, so a
            // modded client renders the 3D board again.
            active2DViewers.remove(playerId);
            platform.runMainThread(() -> {
                if (platform.isOnline(playerId)) {
                    platform.closeDialog(playerId);
                    syncVisibleScenes(playerId);
                }
            });
        }
    }

    /** Opens the viewer's private UNO hand. */
    public void openHand(UUID playerId, UUID sessionId) {
        // Checked in order: Bedrock form, then 2D board, then the modded-client packet path, which
        // also requires a seated player.
        if (isBedrockPlayer(playerId)) { openBoardDialog(playerId, sessionId); return; }
        if (uses2DMode(playerId)) { open2DBoard(playerId, sessionId); return; }
        GameSession session = sessions.getSession(sessionId).orElse(null);
        Snapshot current = activeScenes.get(sessionId);
        Snapshot handSnap = privateHands.get(playerId);
        if (session == null || !session.players().contains(playerId) || !moddedClients.contains(playerId)) return;
        // In UNO, a player whose turn it is not gets a wait message instead of their hand.
        if (current != null && "uno".equals(current.gameId()) && !playerId.equals(current.privatePlayerId())) {
            platform.sendActionBar(playerId, "<#FFD43B>Wait for your turn to play cards from your UNO hand.</#FFD43B>");
            return;
        }
        // The stored hand must be UNO, must belong to this player and must come from the requested
        // session.
        if (handSnap == null || !"uno".equals(handSnap.gameId()) || !playerId.equals(handSnap.privatePlayerId())
                || !handSnap.sessionId().equals(sessionId)) {
            platform.sendActionBar(playerId, "<#ADB5BD>Your UNO hand is not ready right now.</#ADB5BD>");
            return;
        }
        // Built with the hand's owner as recipient, so the card options survive filtering; only
        // "kind" is changed, to "open_hand".
        JsonObject hand = scenePacket(handSnap, playerId, false);
        hand.addProperty("kind", "open_hand");
        platform.sendScenePacket(playerId, hand.toString());
    }

    public void openBoardDialog(UUID playerId, UUID sessionId) {
        GameSession session = sessions.getSession(sessionId).orElse(null);
        Snapshot snap = activeScenes.get(sessionId);
        if (session == null || snap == null || !session.players().contains(playerId)) return;
        boolean yourTurn = snap.privatePlayerId() != null && snap.privatePlayerId().equals(playerId);
        // The body holds a turn banner, then the cleaned status text, using the same line filters
        // as the chat board.
        List<String> body = new ArrayList<>();
        body.add(yourTurn ? "<bold><#51CF66>✦ YOUR TURN</#51CF66></bold> <dark_gray>•</dark_gray> <#74C0FC>"
                + MiniMessageParser.escape(snap.title()) + "</#74C0FC>"
                : "<#FFD43B>⏳ WAITING FOR TURN</#FFD43B> <dark_gray>•</dark_gray> <#74C0FC>"
                + MiniMessageParser.escape(snap.title()) + "</#74C0FC>");
        MenuOption status = snap.options().stream().filter(o -> o.id().equals("status") || o.id().equals("board")).findFirst().orElse(null);
        if (status != null) {
            StringBuilder sb = new StringBuilder("<#FFD43B><bold>" + MiniMessageParser.escape(status.title()) + "</bold></#FFD43B>");
            boolean flipChess = "chess".equals(session.moduleId()) && session.seatOf(playerId) == 1;
            for (String line : Rhea2DBoardEngine.orientChessBoardLines(status.description(), flipChess)) {
                if (line.startsWith("Clues r") || line.startsWith("Owned:") || line.matches("Seat \\d+ pieces:.*")) continue;
                String clean = line.replaceFirst("^Seat \\d+\\s*•\\s*", "• ").replaceAll("\\s*\\[#\\d+\\]$", "");
                sb.append('\n').append("<#E9ECEF>").append(MiniMessageParser.escape(clean)).append("</#E9ECEF>");
            }
            body.add(sb.toString());
        }
        boolean hasDest = snap.options().stream().anyMatch(o -> o.id().startsWith("destination:"));
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        // Buttons appear only on the player's turn and follow the chat board's filters, but with
        // no 24-option cap.
        if (yourTurn) {
            for (MenuOption opt : snap.options()) {
                String id = opt.id();
                if (id.equals("status") || id.equals("board") || id.startsWith("selected:") || id.startsWith("promoting:")) continue;
                if (id.startsWith("hand:")) continue;
                if (hasDest && id.startsWith("move:")) continue;
                String cmd = "/gc _choice " + session.sessionId() + " " + snap.actionType() + " " + id;
                buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#FFD43B>" + MiniMessageParser.escape(opt.title()) + "</#FFD43B>",
                        opt.description().isEmpty() ? ""
                                : "<#ADB5BD>" + MiniMessageParser.escape(opt.description().get(0)) + "</#ADB5BD>", 160, cmd));
            }
        }
        ModDialogSpec.ButtonSpec close = ModDialogSpec.ButtonSpec.close("<#ADB5BD>Close (Slot 3 to Re-open)</#ADB5BD>", 180);
        // With no buttons, a notice with only a close button is shown; otherwise a multi-action
        // dialog with the move buttons.
        if (buttons.isEmpty()) {
            platform.openDialog(playerId, new ModDialogSpec.Notice("<gradient:#FFB703:#FB8500><bold>✦ GameCraft Board</bold></gradient>", body, List.of(), close));
        } else {
            platform.openDialog(playerId, new ModDialogSpec.MultiAction("<gradient:#FFB703:#FB8500><bold>✦ GameCraft • Make Move</bold></gradient>", body, List.of(), buttons, close, 2));
        }
    }

    public void syncVisibleScenes(UUID playerId) {
        if (!moddedClients.contains(playerId)) return;
        // Sends every active scene; sendSceneTo drops those out of range.
        for (Snapshot snap : activeScenes.values()) sendSceneTo(playerId, snap);
    }

    private void sendSceneTo(UUID viewerId, Snapshot snap) {
        if (!moddedClients.contains(viewerId) || !canView(viewerId, snap.origin())) return;
        // A null recipient for non-turn viewers makes scenePacket strip the private card options.
        UUID recipient = snap.privatePlayerId() != null && snap.privatePlayerId().equals(viewerId) ? viewerId : null;
        boolean flipped = viewerId != null && viewerId.equals(snap.flippedPlayerId());
        platform.sendScenePacket(viewerId, scenePacket(snap, recipient, flipped).toString());
    }

    private boolean canView(UUID playerId, GameLocation origin) {
        ModPlatform.PlayerPos pos = platform.playerPosition(playerId);
        // An unknown position or a different world means out of view.
        if (pos == null || !pos.worldId().equals(origin.worldId())) return false;
        double dx = pos.x() - origin.x(), dy = pos.y() - origin.y(), dz = pos.z() - origin.z();
        // Example: dx 30, dy 0, dz 40 gives 900 + 1600 = 2500, above 2304, so the board is out of
        // view.
        return dx * dx + dy * dy + dz * dz <= VIEW_DISTANCE_SQUARED;
    }

    public void onPlayerQuit(UUID playerId) {
        // Only per-player state is dropped; scenes this player is part of stay stored.
        moddedClients.remove(playerId); active2DViewers.remove(playerId); lastActionNanos.remove(playerId); privateHands.remove(playerId);
    }

    public static UUID resolveChessBlackPlayer(GameSession session) {
        if (session == null || !"chess".equals(session.moduleId())) return null;
        // Returns the first player in seat 1 of a chess session, and null for any other game.
        for (UUID pid : session.players()) if (session.seatOf(pid) == 1) return pid;
        return null;
    }

    public static JsonObject scenePacket(Snapshot snap, UUID recipientId, boolean flipped) {
        JsonObject packet = new JsonObject();
        packet.addProperty("protocol", PROTOCOL);
        packet.addProperty("kind", "scene");
        packet.addProperty("session", snap.sessionId().toString());
        packet.addProperty("game", snap.gameId());
        packet.addProperty("world", snap.worldKey());
        packet.addProperty("x", snap.origin().x());
        packet.addProperty("y", snap.origin().y());
        packet.addProperty("z", snap.origin().z());
        packet.addProperty("title", snap.title());
        packet.addProperty("actionType", snap.actionType());
        if (flipped) packet.addProperty("flipped", true);
        JsonArray options = new JsonArray();
        for (MenuOption opt : snap.options()) {
            // A private scene's play: and hand: options are sent only to its turn holder; a scene
            // with no private player keeps all options for everyone.
            if (snap.privatePlayerId() != null && !snap.privatePlayerId().equals(recipientId)
                    && (opt.id().startsWith("play:") || opt.id().startsWith("hand:"))) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", opt.id());
            item.addProperty("title", opt.title());
            JsonArray desc = new JsonArray();
            opt.description().forEach(desc::add);
            item.add("description", desc);
            options.add(item);
        }
        packet.add("options", options);
        return packet;
    }

    public void close() {
        // Empties in-memory state only; no clear packets are sent to clients.
        activeScenes.clear(); privateHands.clear(); moddedClients.clear(); active2DViewers.clear(); lastActionNanos.clear();
    }

    /**
     * Immutable per-publish state. gameId holds the session's module id, and flippedPlayerId is
     * set only for chess.
     */
    public record Snapshot(UUID sessionId, String gameId, GameLocation origin, UUID privatePlayerId, String title,
                            String actionType, List<MenuOption> options, String worldKey, UUID flippedPlayerId) { }
}
