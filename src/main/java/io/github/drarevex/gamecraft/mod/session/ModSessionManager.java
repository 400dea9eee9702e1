/*
 * Tracks the mod's live game sessions and drives their per-player UI. createSession validates a
 * request (arguments, seat counts, server and world limits, per-player permission, world, cooldown
 * and client checks), claims every human player under a lock, captures inventories on the main
 * thread and then starts the module. While a match runs, the action bar, HUD and hotbar methods
 * push per-viewer output through ModPlatform on the main thread, and useHotbarControl routes
 * hotbar clicks back into the session or the board service. removeSession, onPlayerQuit and close
 * undo this state by clearing boss bars and tab lists and restoring captured inventories. attach
 * must run before createSession, because modules is dereferenced there without a null check.
 */
package io.github.drarevex.gamecraft.mod.session;

import io.github.drarevex.gamecraft.api.GameAction;
import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionManager;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.api.MatchTimerConfig;
import io.github.drarevex.gamecraft.api.MenuOption;
import io.github.drarevex.gamecraft.mod.ModDialogSpec;
import io.github.drarevex.gamecraft.mod.ModPlatform;
import io.github.drarevex.gamecraft.mod.compat.ModLuckPermsBridge;
import io.github.drarevex.gamecraft.mod.config.ModConfig;
import io.github.drarevex.gamecraft.mod.flag.CountryCatalog;
import io.github.drarevex.gamecraft.mod.furniture.ModFurnitureManager;
import io.github.drarevex.gamecraft.mod.module.ModModuleManager;
import io.github.drarevex.gamecraft.mod.stats.ModDatabaseStore;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ModSessionManager implements GameSessionManager, AutoCloseable {
    private final ModPlatform platform;
    private final ModConfig config;
    private final ModFurnitureManager furniture;
    /**
     * These collaborators are set after construction by attach and attachFeatures, and volatile
     * makes the new values visible to other threads. Several readers copy the field into a local
     * before the null check, so the check and the use see the same value.
     */
    private volatile ModModuleManager modules;
    private volatile ModBoardService boards;
    private volatile ModDatabaseStore database;
    private volatile Consumer<GameSession> onMatchStart;
    private volatile Consumer<GameSession> onMatchEnd;
    /**
     * Active sessions keyed by session id. The map's size and per-world counts enforce the
     * concurrency limits in createSession.
     */
    private final Map<UUID, ModSession> sessions = new ConcurrentHashMap<>();
    /**
     * Maps each human player to their one session id. createSession claims entries with
     * putIfAbsent, and removals use the two-argument remove so a session can only drop its own
     * mapping.
     */
    private final Map<UUID, UUID> playerToSession = new ConcurrentHashMap<>();
    /**
     * Holds at most one temporary furniture id per session. removeSession takes it out and removes
     * the furniture on the main thread.
     */
    private final Map<UUID, UUID> tempFurnitureBySession = new ConcurrentHashMap<>();
    /**
     * Players whose inventories were snapshotted and cleared. restorePlayer calls restoreInventory
     * only for ids it removes from this set, so each captured inventory is restored once.
     */
    private final Set<UUID> capturedInventories = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock start time of each player's latest successful match, used for the cooldown. It is
     * pruned lazily once it holds more than 512 entries.
     */
    private final Map<UUID, Long> lastMatchStartMs = new ConcurrentHashMap<>();

    public ModSessionManager(ModPlatform platform, ModConfig config, ModFurnitureManager furniture) {
        this.platform = platform;
        this.config = config;
        this.furniture = furniture;
    }

    /**
     * Supplies the module registry and board service. Most methods accept a null board service,
     * but createSession needs modules.
     */
    public void attach(ModModuleManager modules, ModBoardService boards) { this.modules = modules; this.boards = boards; }
    public void attachFeatures(ModDatabaseStore database, Consumer<GameSession> onMatchStart, Consumer<GameSession> onMatchEnd) { this.database = database; this.onMatchStart = onMatchStart; this.onMatchEnd = onMatchEnd; }
    public ModBoardService boards() { return boards; }
    public ModDatabaseStore database() { return database; }

    /**
     * With flags disabled or no id, returns just the escaped name, or "Player" when the name is
     * null. Otherwise the country code comes from the cached profile, falling back to "EARTH"
     * without a database. Flag glyphs are requested only when enabled and the viewer is not on
     * Bedrock.
     */
    public String formatFlaggedPlayer(UUID playerId, String name, boolean viewerIsBedrock) {
        if (!config.flagsEnabled() || playerId == null) return MiniMessageParser.escape(name == null ? "Player" : name);
        var database = this.database;
        String code = database == null ? "EARTH" : database.getCachedProfile(playerId, name).countryCode();
        return CountryCatalog.formatPlayerMini(code, name, config.flagGlyphsEnabled() && !viewerIsBedrock);
    }

    /**
     * Outcomes are dropped silently when attachFeatures has not supplied a database.
     */
    void recordMatchOutcome(ProfileStatsStore.MatchOutcome outcome) {
        var database = this.database;
        if (database != null) database.recordMatch(outcome);
    }

    /**
     * Called from session code when a match finishes. Does nothing when no end callback is
     * attached.
     */
    void notifyMatchEnded(GameSession session) {
        var callback = onMatchEnd;
        if (callback != null) callback.accept(session);
    }

    @Override
    public GameSession createSession(
            String moduleId,
            List<UUID> players,
            String difficulty,
            GameLocation origin,
            boolean computerOpponent,
            int totalPlayers
    ) {
        // Delegates with an empty property map.
        return createSession(moduleId, players, difficulty, origin, computerOpponent, totalPlayers, Map.of());
    }

    @Override
    public GameSession createSession(
            String moduleId,
            List<UUID> players,
            String difficulty,
            GameLocation origin,
            boolean computerOpponent,
            int totalPlayers,
            Map<String, String> properties
    ) {
        // Checks run from cheap to costly: arguments, module lookup, seat rules, limits, then
        // per-player checks. Every failure throws before any map is changed.
        GameModule module = checkRequest(modules, moduleId, players, difficulty, origin, computerOpponent, totalPlayers);
        // List.copyOf gives an unmodifiable copy, so the caller cannot change the roster after
        // validation.
        List<UUID> humans = List.copyOf(players);

        // A limit of zero or less disables the server-wide cap. The count covers every session
        // still present in the sessions map.
        int maxGlobal = config.maxConcurrentMatches();
        if (maxGlobal > 0 && sessions.size() >= maxGlobal)
            throw new IllegalStateException("Server match limit reached (" + maxGlobal + " active matches). Try again shortly.");
        // Counts existing sessions whose origin world id equals the new origin's. As with the
        // global cap, a value of zero or less turns the check off.
        int maxPerWorld = config.maxMatchesPerWorld();
        if (maxPerWorld > 0) {
            long inWorld = sessions.values().stream()
                    .filter(s -> s.origin().worldId().equals(origin.worldId())).count();
            if (inWorld >= maxPerWorld) {
                throw new IllegalStateException("This dimension has reached its active match limit (" + maxPerWorld + ").");
            }
        }
        // Resolved once here because every player in the loop is checked against the same world
        // allow-list entry.
        String originWorldKey = platform.worldKeyForId(origin.worldId());
        // Players are checked in order, and the first one failing any rule aborts creation for
        // everyone.
        for (UUID id : humans) {
            if (!platform.isOnline(id)) throw new IllegalArgumentException("All players must be online to start a match");
            // When LuckPerms is enabled, both gamecraft.use and a per-game node must pass. The
            // per-game node uses the lower-cased module id, so "Chess" checks
            // gamecraft.play.chess. That check takes the gamecraft.play.* result as its third
            // argument.
            if (config.luckPermsEnabled()) {
                boolean canUse = ModLuckPermsBridge.hasPermission(id, "gamecraft.use", true);
                boolean canGame = ModLuckPermsBridge.hasPermission(id, "gamecraft.play." + moduleId.toLowerCase(Locale.ROOT),
                        ModLuckPermsBridge.hasPermission(id, "gamecraft.play.*", true));
                if (!canUse || !canGame) {
                    throw new IllegalStateException("A player does not have permission to play "
                            + module.descriptor().displayName());
                }
            }
            if (boards != null && boards.isLegacyBlocked(id)) {
                throw new IllegalStateException("Minecraft 1.21.6+ is required to play GameCraft on this server.");
            }
            // With LuckPerms, the bypass comes from a permission node checked with admin status as
            // its third argument; otherwise admin status alone decides. Bypassing players skip the
            // world allow-list.
            boolean bypassWorld = config.luckPermsEnabled()
                    ? ModLuckPermsBridge.hasPermission(id, "gamecraft.bypass.world", platform.isAdmin(id))
                    : platform.isAdmin(id);
            if (!bypassWorld && !config.isWorldAllowed(originWorldKey)) {
                throw new IllegalStateException("GameCraft matches are disabled in dimension " + originWorldKey + ".");
            }
            // Remaining time = cooldown × 1000 − time elapsed since the last start; the 1000L
            // keeps this in long arithmetic. The message rounds up: a 30 s cooldown with 28.5 s
            // elapsed leaves 1500 ms, and (1500 + 999) / 1000 gives 2 s.
            int cooldownSec = config.matchCooldownSeconds();
            boolean bypassCooldown = config.luckPermsEnabled()
                    ? ModLuckPermsBridge.hasPermission(id, "gamecraft.bypass.cooldown", platform.isAdmin(id))
                    : platform.isAdmin(id);
            if (cooldownSec > 0 && !bypassCooldown) {
                Long prev = lastMatchStartMs.get(id);
                if (prev != null) {
                    long rem = (cooldownSec * 1000L) - (System.currentTimeMillis() - prev);
                    if (rem > 0) {
                        throw new IllegalStateException("Please wait " + ((rem + 999) / 1000) + "s before starting another match.");
                    }
                }
            }
            // Skipped entirely when no board service is attached.
            if (boards != null && !boards.isClientReadyOrBedrock(id)) {
                throw new IllegalArgumentException("2D mode is disabled; install the GameCraft Fabric/NeoForge client mod (or join via GeyserMC on Bedrock) before playing");
            }
            // Gives an early, clear error. The binding check is the putIfAbsent under the lock
            // below, because another creation may claim the player after this point.
            if (playerToSession.containsKey(id)) throw new IllegalStateException("A player is already in a game session");
        }

        // The session is built before registration. Difficulty is lower-cased with Locale.ROOT so
        // the default locale cannot alter letters, and null properties become an empty map.
        UUID sessionId = UUID.randomUUID();
        ModSession session = new ModSession(this, platform, sessionId, module, humans, totalPlayers,
                difficulty.toLowerCase(Locale.ROOT), origin, computerOpponent,
                properties == null ? Map.of() : properties);
        // Synchronizing makes claiming all players all-or-nothing between concurrent createSession
        // calls. putIfAbsent returns a non-null id when the player is already claimed; this call
        // then removes only the mappings pointing at its own sessionId, leaving other sessions'
        // entries intact.
        synchronized (this) {
            // The limits are counted again under the lock, so two creations racing for the last
            // slot cannot both be registered.
            if ((maxGlobal > 0 && sessions.size() >= maxGlobal) || (maxPerWorld > 0 && sessions.values().stream()
                    .filter(s -> s.origin().worldId().equals(origin.worldId())).count() >= maxPerWorld))
                throw new IllegalStateException("The match limit was just reached. Try again shortly.");
            claimPlayers(playerToSession, humans, sessionId);
            // getSession can see the session only after every player has been claimed.
            sessions.put(sessionId, session);
        }
        // Capture runs later on the main thread. ensureInventoryCaptured requires the session to
        // be IN_PROGRESS, so if it is not yet, capture is skipped here and retried by
        // updateGameHotbar. The chime plays only when the inventory is held.
        platform.runMainThread(() -> {
            for (UUID id : humans) {
                if (ensureInventoryCaptured(id)) {
                    platform.playSound(id, "minecraft:block.note_block.chime", 0.8F, 1.2F);
                }
            }
        });
        // If the module fails to start, the session is cancelled, a warning is logged and the
        // cause is wrapped. Because cooldown recording and onMatchStart come later, neither
        // happens for a failed start.
        try {
            module.onSessionStart(session);
        } catch (RuntimeException exception) {
            session.cancel();
            platform.logger().warning("Game module '" + moduleId + "' failed onSessionStart: " + exception.getMessage());
            throw new IllegalStateException("The game failed to start", exception);
        }
        // Above 512 entries, times older than max(60 s, cooldown) are dropped. A 120 s cooldown
        // keeps entries for 120 s; a 10 s cooldown keeps them for 60 s. Entries still inside a
        // cooldown are never pruned, so pruning cannot shorten one.
        long startNow = System.currentTimeMillis();
        if (lastMatchStartMs.size() > 512) {
            long ttlMs = Math.max(60_000L, config.matchCooldownSeconds() * 1000L);
            lastMatchStartMs.entrySet().removeIf(e -> startNow - e.getValue() > ttlMs);
        }
        // All humans get the same timestamp, so everyone in the match starts the cooldown
        // together.
        for (UUID id : humans) lastMatchStartMs.put(id, startNow);
        // The start callback fires only for matches with two or more humans, so a solo game
        // against the computer never triggers it.
        if (humans.size() >= 2 && onMatchStart != null) onMatchStart.accept(session);
        return session;
    }

    /**
     * Maps every player to the session or, if one is already taken, undoes this call's own
     * mappings and throws. Callers hold their manager's lock; shared with the Paper manager.
     */
    public static void claimPlayers(Map<UUID, UUID> playerToSession, List<UUID> humans, UUID sessionId) {
        for (UUID id : humans) {
            if (playerToSession.putIfAbsent(id, sessionId) != null) {
                humans.forEach(p -> playerToSession.remove(p, sessionId));
                throw new IllegalStateException("A player is already in a game session");
            }
        }
    }

    /**
     * The request checks shared with the Paper manager: arguments, unique players, module lookup,
     * seat range and computer support. Returns the module or throws.
     */
    public static GameModule checkRequest(ModModuleManager modules, String moduleId, List<UUID> players, String difficulty,
                                          GameLocation origin, boolean computerOpponent, int totalPlayers) {
        if (moduleId == null || difficulty == null || origin == null || players == null || players.isEmpty())
            throw new IllegalArgumentException("A game, difficulty, origin, and at least one human player are required");
        // A mutable copy, since contains(null) on an immutable list throws instead of answering.
        List<UUID> humans = new ArrayList<>(players);
        // Duplicates show up as a set smaller than the list; for example, [A, B, A] gives a set of
        // 2 against a list of 3.
        if (new HashSet<>(humans).size() != humans.size() || humans.contains(null))
            throw new IllegalArgumentException("Player list must contain unique player IDs");

        // An empty lookup result becomes an IllegalArgumentException naming the requested id.
        GameModule module = modules.getModule(moduleId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown or disabled game: " + moduleId));
        // totalPlayers counts every seat, human and computer, and must lie within the module's
        // range.
        if (totalPlayers < module.minPlayers() || totalPlayers > module.maxPlayers())
            throw new IllegalArgumentException(module.descriptor().displayName()
                    + " supports " + module.minPlayers() + "–" + module.maxPlayers() + " seats");
        // Without a computer, seats must equal humans; with one, there must be at least one more
        // seat than humans. For example, 2 humans with a computer need 3 or more seats, and 2
        // humans without one need exactly 2.
        if (totalPlayers < humans.size() || (computerOpponent && totalPlayers <= humans.size())
                || (!computerOpponent && totalPlayers != humans.size()))
            throw new IllegalArgumentException("Seat count does not match human/computer players");
        if (computerOpponent && !module.supportsComputer())
            throw new IllegalArgumentException(module.descriptor().displayName() + " has no computer opponent");
        return module;
    }

    /**
     * Returns true when the inventory is held, whether it was already captured or is captured now.
     * Returns false when the player is not in an IN_PROGRESS session or the platform snapshot
     * fails. The id is added only after a successful snapshot, so restore never runs for an
     * inventory that was not taken.
     */
    private boolean ensureInventoryCaptured(UUID playerId) {
        if (!inGame(playerId)) return false;
        if (capturedInventories.contains(playerId)) return true;
        if (platform.snapshotAndClearInventory(playerId)) {
            capturedInventories.add(playerId);
            return true;
        }
        return false;
    }

    /**
     * True only when the player maps to a session that still exists and is IN_PROGRESS. A mapping
     * to an id already gone from sessions yields false.
     */
    public boolean inGame(UUID playerId) {
        return getPlayerSession(playerId).filter(s -> s.state() == GameSessionState.IN_PROGRESS).isPresent();
    }

    /**
     * Replaces any earlier furniture id recorded for the same session.
     */
    public void attachTemporaryFurniture(UUID sessionId, UUID furnitureId) { tempFurnitureBySession.put(sessionId, furnitureId); }

    @Override public Optional<GameSession> getSession(UUID sessionId) { return Optional.ofNullable(sessions.get(sessionId)); }
    /**
     * Looks up player, then session id, then session. It returns empty when the player has no
     * mapping or the mapped session is gone.
     */
    @Override public Optional<GameSession> getPlayerSession(UUID playerId) {
        var sid = playerToSession.get(playerId);
        return sid == null ? Optional.empty() : getSession(sid);
    }
    /**
     * Returns a snapshot, so sessions added or removed later are not reflected.
     */
    @Override public List<GameSession> getActiveSessions() { return List.copyOf(sessions.values()); }

    /**
     * Without a private player, everyone sees the plain title. With one, that player sees a "YOUR
     * TURN" bar and everyone else sees "<name>'s Turn • title". The text is escaped, so markup
     * inside the title shows literally. Offline players and players not in game are skipped.
     */
    public void updateActionBar(GameSession session, UUID privatePlayerId, String title) {
        platform.runMainThread(() -> {
            for (UUID playerId : session.players()) {
                if (!inGame(playerId) || !platform.isOnline(playerId)) continue;
                platform.sendActionBar(playerId, actionBarText(session, privatePlayerId, playerId, title));
            }
        });
    }

    /**
     * One viewer's turn bar, shared with the Paper manager: with a private player, that player
     * reads "YOUR TURN" and the others "<name>'s Turn • title"; otherwise the plain title.
     */
    public static String actionBarText(GameSession session, UUID privatePlayerId, UUID viewerId, String title) {
        boolean yourTurn = privatePlayerId != null && privatePlayerId.equals(viewerId);
        String turnText = privatePlayerId == null ? title
                : (yourTurn ? title : session.playerName(privatePlayerId) + "'s Turn • " + title);
        return yourTurn
                ? "<bold><#51CF66>✦ YOUR TURN</#51CF66></bold> <dark_gray>•</dark_gray> <#FFD43B>" + MiniMessageParser.escape(turnText) + "</#FFD43B>"
                : "<#FF922B>⏳</#FF922B> <#74C0FC>" + MiniMessageParser.escape(turnText) + "</#74C0FC>";
    }

    public void updateHud(GameSession session, UUID activePlayerId,
                          Function<UUID, String> turnBannerForViewer,
                          Function<UUID, List<String>> rosterLinesForViewer) {
        // Uses full progress and no urgency.
        updateHud(session, activePlayerId, 1.0f, false, turnBannerForViewer, rosterLinesForViewer);
    }

    public void updateHud(GameSession session, UUID activePlayerId, float progress, boolean urgent,
                          Function<UUID, String> turnBannerForViewer,
                          Function<UUID, List<String>> rosterLinesForViewer) {
        // Clamps progress into 0 to 1; for example, 1.4 becomes 1.0 and −0.2 becomes 0.0.
        float clampedProgress = Math.max(0.0f, Math.min(1.0f, progress));
        String gameTitle = prettyName(session.moduleId());
        // The suffix is empty when difficulty is missing or blank; otherwise "hard" is shown as
        // "Hard".
        String diffText = (session.difficulty() == null || session.difficulty().isBlank())
                ? "" : " <dark_gray>•</dark_gray> <#74C0FC>" + capitalize(session.difficulty()) + "</#74C0FC>";

        platform.runMainThread(() -> {
            for (UUID viewerId : session.players()) {
                if (!inGame(viewerId) || !platform.isOnline(viewerId)) continue;
                // Both functions are optional. A null banner falls back to the game title in gold,
                // and a null roster gives no lines.
                String turnMini = turnBannerForViewer != null
                        ? turnBannerForViewer.apply(viewerId)
                        : "<gold>" + gameTitle + "</gold>";
                List<String> roster = rosterLinesForViewer != null
                        ? rosterLinesForViewer.apply(viewerId)
                        : List.<String>of();
                boolean yourTurn = viewerId.equals(activePlayerId);

                // Boss bar: green when it's your turn, red when time is running out.
                if (config.bossbarEnabled()) {
                    // Urgency overrides everything and shows red. Otherwise the active viewer sees
                    // green, all viewers see purple when there is no active player, and other
                    // viewers see yellow.
                    String barColor = urgent ? "red"
                            : (yourTurn ? "green"
                            : (activePlayerId == null ? "purple" : "yellow"));
                    platform.updateBossBar(viewerId, turnMini, barColor, clampedProgress);
                }

                // The boss bar has already been sent, so disabling the tab list skips only the
                // header and footer.
                if (!config.tablistEnabled()) continue;
                boolean isBedrock = boards != null && boards.isBedrockPlayer(viewerId);
                boolean is2D = boards != null && boards.uses2DMode(viewerId);

                // Slot key 3 is hotbar index 2; the label follows the client type, checking
                // Bedrock before 2D.
                String slot3 = isBedrock ? "[3] Bedrock Board" : (is2D ? "[3] 2D Board" : "[3] Cards/Help");
                // Only the game title is escaped. diffText and turnMini are inserted as markup.
                String header = "\n<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT • " + MiniMessageParser.escape(gameTitle.toUpperCase(Locale.ROOT)) + " ✦</bold></gradient>"
                        + diffText + "\n"
                        + turnMini + "\n";
                // The footer lists one roster line per row, followed by the hotbar legend.
                StringBuilder footer = new StringBuilder("\n<gold><bold>── Match Players & Seats ──</bold></gold>\n");
                for (String line : roster) footer.append(line).append('\n');
                footer.append("\n<dark_gray>Hotbar:</dark_gray> <#FF6B6B>[1] Forfeit</#FF6B6B> <dark_gray>•</dark_gray> "
                        + "<#FFD43B>[2] Status/Draw</#FFD43B> <dark_gray>•</dark_gray> <#63E6BE>" + slot3 + "</#63E6BE>\n");
                platform.updateTabList(viewerId, header, footer.toString());
            }
        });
    }

    /**
     * For each online player whose inventory can be held, clears slots 0–7 and sets fixed controls
     * in slots 0–2. Only the private player also gets up to five action buttons in slots 3–7.
     * Capture is retried here for players skipped at session start.
     */
    public void updateGameHotbar(GameSession session, UUID privatePlayerId, List<MenuOption> options, String actionType) {
        platform.runMainThread(() -> {
            for (UUID playerId : session.players()) {
                if (!platform.isOnline(playerId)) continue;
                if (!ensureInventoryCaptured(playerId)) continue;
                // Clearing first removes action buttons left from an earlier turn, which matters
                // when this turn has fewer actions.
                for (int slot = 0; slot < 8; slot++) {
                    platform.setHotbarControl(playerId, slot, null, null, null, null, null, null, null, false);
                }
                // Without a board service, item models count as supported; custom model names are
                // passed only when this flag is true.
                for (HotbarControl c : hotbarLayout(session, playerId, privatePlayerId, options,
                        boards != null && boards.isBedrockPlayer(playerId),
                        boards != null && boards.usesLegacyChatFallback(playerId),
                        boards == null || boards.supportsItemModelComponent(playerId),
                        boards != null && boards.uses2DMode(playerId))) {
                    platform.setHotbarControl(playerId, c.slot(), c.itemId(), c.model(), c.nameMini(), c.loreMini(),
                            c.control(), actionType, c.choice(), c.playable());
                }
            }
        });
    }

    /** One hotbar control: the slot, item, optional item model, name, lore, control name, choice and playable flag. */
    public record HotbarControl(int slot, String itemId, String model, String nameMini, String loreMini,
                                String control, String choice, boolean playable) { }

    /**
     * The controls one viewer gets, shared with the Paper manager: fixed controls in slots 0–2 for
     * everyone, and up to five action buttons in slots 3–7 only for the private player.
     */
    public static List<HotbarControl> hotbarLayout(GameSession session, UUID playerId, UUID privatePlayerId, List<MenuOption> options,
                                                   boolean bedrock, boolean isLegacy, boolean supportsItemModel, boolean is2D) {
        List<HotbarControl> controls = new ArrayList<>();
        // ── System controls (always at slots 0-2) ──
        // Forfeit
        controls.add(new HotbarControl(0, "minecraft:barrier", null,
                "<#FF6B6B><bold>✕ Forfeit</bold></#FF6B6B>",
                "<#ADB5BD>Right-click to forfeit match</#ADB5BD>",
                "forfeit", "", false));
        // Draw / Status
        boolean draw = session.moduleId().equals("chess") || session.moduleId().equals("checkers");
        // Chess and checkers get a draw offer in slot 1; every other game gets a status
        // button that opens the help dialog.
        controls.add(new HotbarControl(1, draw ? "minecraft:white_banner" : "minecraft:paper",
                draw ? null : "gamecraft-control",
                draw ? "<#FFD43B>½ Offer Draw</#FFD43B>" : "<#FFD43B>✦ Match Status</#FFD43B>",
                draw ? "<#ADB5BD>Offer or accept a draw</#ADB5BD>" : "<#ADB5BD>Show controls & status</#ADB5BD>",
                draw ? "draw" : "status", "", false));
        // Board / Cards slot
        // Slot 2 is chosen in order: Bedrock board, then legacy chat moves, then the 2D
        // board. Otherwise the 3D default gives UNO a hand screen and other games a help
        // book.
        if (bedrock) {
            controls.add(new HotbarControl(2, "minecraft:paper", supportsItemModel ? "table-" + session.moduleId() : null,
                    "<#63E6BE><bold>🎮 Open Board & Move</bold></#63E6BE>",
                    "<#ADB5BD>Open interactive Bedrock board dialog</#ADB5BD>",
                    "bedrock-board", "", true));
        } else if (isLegacy) {
            controls.add(new HotbarControl(2, "minecraft:book", null,
                    "<#FFD43B><bold>💬 Show Moves (Chat)</bold></#FFD43B>",
                    "<#ADB5BD>Display clickable moves in chat</#ADB5BD>",
                    "open-2d-board", "", true));
        } else if (is2D) {
            controls.add(new HotbarControl(2, "minecraft:paper", supportsItemModel ? "table-" + session.moduleId() : null,
                    "<#63E6BE><bold>🗺 Open 2D Board</bold></#63E6BE>",
                    "<#ADB5BD>Open interactive 2D board dialog</#ADB5BD>",
                    "open-2d-board", "", true));
        } else {
            boolean uno = session.moduleId().equals("uno");
            controls.add(new HotbarControl(2,
                    uno ? "minecraft:paper" : "minecraft:writable_book",
                    uno && supportsItemModel ? "uno-draw-pile" : null,
                    uno ? "<#FFD43B><bold>🃏 My Cards</bold></#FFD43B>" : "<#74C0FC>✦ Controls & Help</#74C0FC>",
                    uno ? "<#ADB5BD>Open your private UNO hand screen</#ADB5BD>" : "<#ADB5BD>Show match controls</#ADB5BD>",
                    uno ? "open-hand" : "help", "", false));
        }

        // ── Dynamic actions (slots 3-7) ──
        if (privatePlayerId == null || !privatePlayerId.equals(playerId)) return controls;
        // In chess, seat 1 is treated as black, which selects the black promotion models.
        boolean blackChessSide = "chess".equals(session.moduleId()) && session.seatOf(playerId) == 1;
        // Options are filtered by isHotbarAction and capped at five to fit slots 3–7.
        // Order is kept, so qualifying options beyond the fifth get no button.
        List<MenuOption> actions = options.stream()
                .filter(o -> isHotbarAction(o.id())).limit(5).toList();
        for (int i = 0; i < actions.size(); i++) {
            MenuOption opt = actions.get(i);
            // When no model name applies or the client cannot show item models, a lime dye
            // is used instead of paper.
            String model = supportsItemModel ? controlModel(session.moduleId(), opt.id(), blackChessSide) : null;
            controls.add(new HotbarControl(i + 3,
                    model != null ? "minecraft:paper" : "minecraft:lime_dye", model,
                    "<#FFD43B>" + MiniMessageParser.escape(opt.title()) + "</#FFD43B>",
                    "<#ADB5BD>Right-click to perform action</#ADB5BD>",
                    "action", opt.id(), true));
        }
        return controls;
    }

    /**
     * Ignores blank controls and players without an IN_PROGRESS session. The click sound plays
     * before dispatch, and unknown control names do nothing.
     */
    public void useHotbarControl(UUID playerId, String control, String actionType, String choice) {
        if (control == null || control.isBlank()) return;
        GameSession session = getPlayerSession(playerId).orElse(null);
        if (session == null || session.state() != GameSessionState.IN_PROGRESS) return;
        platform.playSound(playerId, "minecraft:ui.button.click", 0.65F, 1.15F);
        switch (control) {
            case "forfeit" -> openForfeitDialog(playerId);
            case "draw" -> session.sendAction(new GameAction(actionType, playerId, Map.of("choice", "draw-offer")));
            // Each board-opening control is skipped when no board service is attached.
            case "open-hand" -> { if (boards != null) boards.openHand(playerId, session.sessionId()); }
            case "open-2d-board" -> { if (boards != null) boards.open2DBoard(playerId, session.sessionId()); }
            case "bedrock-board" -> { if (boards != null) boards.openBoardDialog(playerId, session.sessionId()); }
            case "help", "status" -> openHelpDialog(playerId, session);
            case "action" -> {
                // Only a choice the board service accepts for this session, player and action type
                // is forwarded; a missing choice or board service sends nothing.
                if (choice != null && boards != null
                        && boards.isValidChoice(session.sessionId(), playerId, actionType, choice)) {
                    session.sendAction(new GameAction(actionType, playerId, Map.of("choice", choice)));
                }
            }
        }
    }

    /**
     * A winner is named only in a two-human match without a computer, and it is the other player;
     * otherwise the winner is null. The broadcast happens before end so every participant still
     * receives it.
     */
    public void forfeit(UUID playerId) {
        GameSession session = getPlayerSession(playerId).orElse(null);
        if (session == null) {
            platform.sendChat(playerId, "<#ADB5BD>You are not in an active GameCraft match.</#ADB5BD>");
            return;
        }
        UUID winner = session.players().size() == 2 && !session.isComputerOpponent()
                ? session.players().stream().filter(id -> !id.equals(playerId)).findFirst().orElse(null)
                : null;
        session.broadcastMessage("<#FFD43B>" + MiniMessageParser.escape(session.playerName(playerId))
                + " forfeited the match.</#FFD43B>");
        session.end(winner);
    }

    /**
     * HUD and inventory are restored first, while the player's state is still reachable, and only
     * then is the session ended. The winner rule matches forfeit.
     */
    public void onPlayerQuit(UUID playerId) {
        restorePlayer(playerId);
        getPlayerSession(playerId).ifPresent(session -> {
            UUID winner = session.players().size() == 2 && !session.isComputerOpponent()
                    ? session.players().stream().filter(id -> !id.equals(playerId)).findFirst().orElse(null)
                    : null;
            session.broadcastMessage("<#FFD43B>" + MiniMessageParser.escape(session.playerName(playerId))
                    + " disconnected.</#FFD43B>");
            session.end(winner);
        });
    }

    /**
     * The confirm button runs "/gc forfeit"; the other button only closes the dialog.
     */
    private void openForfeitDialog(UUID playerId) {
        platform.openDialog(playerId, new ModDialogSpec.Confirmation(
                "<#FF6B6B><bold>Forfeit Match?</bold></#FF6B6B>",
                List.of("<#ADB5BD>Are you sure you want to forfeit? Your saved inventory will be restored immediately.</#ADB5BD>"),
                List.of(),
                ModDialogSpec.ButtonSpec.runCommand("<#FF6B6B>Forfeit Match</#FF6B6B>",
                        "<#ADB5BD>End match now</#ADB5BD>", 140, "/gc forfeit"),
                ModDialogSpec.ButtonSpec.close("<#51CF66>Keep Playing</#51CF66>", 140)
        ));
    }

    /**
     * The heading prefers the board service's current scene title and falls back to the game's
     * display name when it is blank. The timer line is derived from the session properties, and
     * the instructions switch between 2D and 3D wording.
     */
    private void openHelpDialog(UUID playerId, GameSession session) {
        String title = boards == null ? "" : boards.currentSceneTitle(session.sessionId());
        boolean is2D = boards != null && boards.uses2DMode(playerId);
        platform.openDialog(playerId, new ModDialogSpec.Notice(
                "<gradient:#FFB703:#FB8500><bold>✦ Match Controls</bold></gradient>",
                matchControlLines(session, title, is2D),
                List.of(),
                ModDialogSpec.ButtonSpec.close("<#51CF66>Back to Game</#51CF66>", 140)
        ));
    }

    /** The match controls dialog's lines (scene title, timer, how to play), shared with the Paper manager. */
    public static List<String> matchControlLines(GameSession session, String title, boolean is2D) {
        MatchTimerConfig timerCfg = MatchTimerConfig.fromProperties(session.properties(), session.moduleId());
        return List.of(
                "<#63E6BE>" + MiniMessageParser.escape(title.isBlank() ? prettyName(session.moduleId()) : title) + "</#63E6BE>",
                "<#FFD43B>⏱ Timer: " + MiniMessageParser.escape(timerCfg.summaryLabel(session.moduleId())) + "</#FFD43B>",
                is2D ? "<#ADB5BD>Click squares, pieces, cards, or buttons inside the 2D Board Dialog to play. "
                        + "Use hotbar Slot 3 to re-open the 2D board, /gc chat for match/global chat, "
                        + "or /gc mode 3d if you have the 3D mod.</#ADB5BD>"
                        : "<#ADB5BD>Right-click pieces, cards, dice, or glowing squares on the 3D table to play. "
                        + "Use /gc chat to toggle match/global chat or /gc mode 2d to switch to 2D Dialog mode anytime.</#ADB5BD>"
        );
    }

    /**
     * Removes the session and its furniture record, clears board state, and unmaps each player
     * with the two-argument remove so a mapping to another session survives. Restores run on the
     * main thread. A second call finds no session and only clears the board again.
     */
    void removeSession(UUID sessionId) {
        ModSession session = sessions.remove(sessionId);
        UUID tempFurn = tempFurnitureBySession.remove(sessionId);
        ModBoardService b = boards;
        if (b != null) b.clear(sessionId);
        if (session != null) {
            for (UUID playerId : session.players()) {
                playerToSession.remove(playerId, sessionId);
                platform.runMainThread(() -> restorePlayer(playerId));
            }
        }
        if (tempFurn != null) platform.runMainThread(() -> furniture.remove(tempFurn));
    }
    /**
     * Boss bar and tab list are cleared on every call. The inventory is restored only when this
     * call removes the id from capturedInventories, so repeated calls restore it once.
     */
    private void restorePlayer(UUID playerId) {
        platform.clearBossBar(playerId);
        platform.clearTabList(playerId);
        if (capturedInventories.remove(playerId)) platform.restoreInventory(playerId);
    }

    /**
     * Rejects "status", "board" and ids with any of the listed prefixes. Every other id, including
     * unknown ones, counts as a hotbar action.
     */
    private static boolean isHotbarAction(String id) {
        return !id.equals("status") && !id.equals("board") && !id.startsWith("selected:")
                && !id.startsWith("promoting:") && !id.startsWith("square:") && !id.startsWith("destination:")
                && !id.startsWith("hand:") && !id.startsWith("play:") && !id.startsWith("cell:")
                && !id.startsWith("select:");
    }

    /**
     * Maps a choice id to an item model name, returning null when nothing matches. "draw" depends
     * on the module, and promotions take the side prefix, so black "promote:n" gives
     * "chess-black-knight".
     */
    private static String controlModel(String moduleId, String choice, boolean blackChessSide) {
        String chessPrefix = blackChessSide ? "chess-black-" : "chess-white-";
        return switch (choice) {
            case "roll" -> "dice";
            case "draw" -> "uno".equals(moduleId) ? "uno-draw-pile" : "solitaire-deck";
            case "uno" -> "uno-call";
            case "pass" -> "uno-pass";
            case "buy", "bail" -> "action-buy";
            case "skip" -> "action-skip";
            case "end" -> "action-end";
            case "cancel", "cancel-promotion", "back", "rback", "vback" -> "action-cancel";
            case "wild:red" -> "uno-wild-red";
            case "wild:yellow" -> "uno-wild-yellow";
            case "wild:green" -> "uno-wild-green";
            case "wild:blue" -> "uno-wild-blue";
            case "promote:q" -> chessPrefix + "queen";
            case "promote:r" -> chessPrefix + "rook";
            case "promote:b" -> chessPrefix + "bishop";
            case "promote:n" -> chessPrefix + "knight";
            default -> null;
        };
    }
    /**
     * Null or blank ids show "GameCraft", and two ids get fixed spellings. Any other id goes
     * through capitalize, so "connect-four" becomes "Connect four".
     */
    private static String prettyName(String id) {
        if (id == null || id.isBlank()) return "GameCraft";
        if ("uno".equals(id)) return "UNO";
        if ("chinese-checkers".equals(id)) return "Chinese Checkers";
        return capitalize(id);
    }

    /**
     * Upper-cases only the first character and turns hyphens after it into spaces, so "very-hard"
     * becomes "Very hard". An empty string is returned unchanged.
     */
    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1).replace('-', ' ');
    }

    /**
     * Iterates a copy so the sessions map may change while sessions cancel. Inventories still held
     * are then restored on the calling thread before every map is cleared. Cooldown times in
     * lastMatchStartMs are kept.
     */
    @Override public void close() {
        for (ModSession session : new ArrayList<>(sessions.values())) session.cancel();
        for (UUID id : new ArrayList<>(capturedInventories)) restorePlayer(id);
        sessions.clear();
        playerToSession.clear();
        tempFurnitureBySession.clear();
        capturedInventories.clear();
    }
}
