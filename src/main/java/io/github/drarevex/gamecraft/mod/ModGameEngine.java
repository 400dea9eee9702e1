/*
 * Wires up and runs the server side of a tabletop-games add-on. The constructor builds the config,
 * a shared four-thread IO pool, storage, the stats database, the manifest client, furniture,
 * sessions, boards, rooms and the module loader, then links them to each other. Platform events
 * (join, quit, chat, block break and use, tick) and /gc command handlers call into those services
 * and answer with MiniMessage chat lines or dialog specs built here. Dialog buttons carry internal
 * /gc subcommands whose arguments come back into methods here, such as the setup dialog's launch
 * template feeding launchGame. Database and manifest results are posted back with runMainThread
 * and check again that the player is still online. The only state held directly is the match-chat
 * set, kept in step by the match start and end hooks, /gc chat, chat interception and quit;
 * start() follows construction and close() shuts the services down before the pool.
 */
package io.github.drarevex.gamecraft.mod;

import io.github.drarevex.gamecraft.api.AiService;
import io.github.drarevex.gamecraft.api.FurnitureService;
import io.github.drarevex.gamecraft.api.GameAction;
import io.github.drarevex.gamecraft.api.GameBoardService;
import io.github.drarevex.gamecraft.api.GameCraftServices;
import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameScheduler;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionManager;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.api.MatchTimerConfig;
import io.github.drarevex.gamecraft.api.MenuService;
import io.github.drarevex.gamecraft.api.StorageService;
import io.github.drarevex.gamecraft.mod.config.ModConfig;
import io.github.drarevex.gamecraft.mod.flag.CountryCatalog;
import io.github.drarevex.gamecraft.mod.furniture.ModFurnitureManager;
import io.github.drarevex.gamecraft.mod.manifest.ManifestData;
import io.github.drarevex.gamecraft.mod.manifest.ManifestService;
import io.github.drarevex.gamecraft.mod.module.ModModuleManager;
import io.github.drarevex.gamecraft.mod.service.ModAiService;
import io.github.drarevex.gamecraft.mod.service.ModScheduler;
import io.github.drarevex.gamecraft.mod.service.ModStorageService;
import io.github.drarevex.gamecraft.mod.session.ModBoardService;
import io.github.drarevex.gamecraft.mod.session.ModRoomManager;
import io.github.drarevex.gamecraft.mod.session.ModSessionManager;
import io.github.drarevex.gamecraft.mod.stats.ModDatabaseStore;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implements the GameCraftServices accessors and AutoCloseable; the constructor also passes this
 * instance to ModModuleManager.
 */
public final class ModGameEngine implements GameCraftServices, AutoCloseable {

    private static final String PREFIX = "<dark_gray>[</dark_gray><gradient:#FFB703:#FB8500><bold>✦ GameCraft</bold></gradient><dark_gray>]</dark_gray> ";

    /**
     * Every chat line, dialog, delayed task, main-thread hop, player lookup and position query
     * below goes through this adapter.
     */
    private final ModPlatform platform;
    /**
     * One pool shared by the scheduler, storage, database and manifest service; close() shuts it
     * down after the services that were given it.
     */
    private final ExecutorService asyncPool;
    private final ModConfig config;
    private final ModScheduler scheduler;
    private final ModStorageService storage;
    private final ModDatabaseStore database;
    private final ManifestService manifestService;
    private final ModAiService ai;
    private final ModFurnitureManager furniture;
    /**
     * Live matches: lookups by player or id, the active list used by tick() and status, and
     * creation of non-room matches in launchGame.
     */
    private final ModSessionManager sessions;
    private final ModBoardService boards;
    /**
     * Multiplayer rooms before they start: creation, views for the room and lobby dialogs, invites
     * and the room timer settings.
     */
    private final ModRoomManager rooms;
    private final ModModuleManager modules;

    /** Players whose chat is currently routed to the private Match Chat channel. */
    private final java.util.Set<UUID> matchChatEnabled = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public ModGameEngine(ModPlatform platform) {
        this.platform = platform;
        // Four daemon threads named GameCraft-Mod-IO; being daemons, they do not keep the JVM
        // running if close() is never called.
        this.asyncPool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "GameCraft-Mod-IO");
            t.setDaemon(true);
            return t;
        });
        // Config is built first because the manifest service, session manager, board service and
        // module manager are all handed it or values read from it.
        this.config = new ModConfig(platform.configDir());
        this.scheduler = new ModScheduler(platform, asyncPool);
        this.storage = new ModStorageService(platform.configDir(), asyncPool);
        this.database = new ModDatabaseStore(platform.configDir(), asyncPool);
        // The manifest URL and custom-host flag are read once here; cmdReload passes new values in
        // through reconfigure rather than rebuilding the service.
        this.manifestService = new ManifestService(config.manifestUrl(), config.manifestAllowCustomHosts(), asyncPool, platform.logger());
        this.ai = new ModAiService();
        this.furniture = new ModFurnitureManager(platform);
        // The order follows constructor needs: furniture before sessions, sessions before boards,
        // and furniture, sessions and boards before rooms.
        this.sessions = new ModSessionManager(platform, config, furniture);
        this.boards = new ModBoardService(platform, config, sessions, furniture);
        this.rooms = new ModRoomManager(platform, sessions, furniture, boards);
        this.modules = new ModModuleManager(platform.configDir(), config, this, platform.logger());
        // Links that could not go through constructors are set here: boards got sessions at
        // construction, so sessions receives modules and boards afterwards, and boards gets the
        // database.
        boards.attachDatabase(database);
        sessions.attach(modules, boards);
        // Stats store plus match start/end hooks for the match chat channel.
        sessions.attachFeatures(database, this::onMultiplayerMatchStart, this::onMatchEnd);
    }

    /**
     * Must run once after construction: persisted furniture is loaded before modules, and the
     * module count in the ready log is read right after loadAllModules returns.
     */
    public void start() {
        furniture.loadPersisted();
        modules.loadAllModules();
        if (config.manifestEnabled()) {
            // The manifest fetch runs in the background; only a present result reaches
            // onManifestLoaded, and an empty Optional is dropped here with no message.
            manifestService.refreshAsync().thenAccept(opt -> opt.ifPresent(this::onManifestLoaded));
        }
        platform.logger().info("GameCraft " + platform.platformName() + " server core ready (" + modules.loadedModules().size()
                + " module(s) loaded; 2D Rhea Dialogs + 3D Mod Protocol + Flags + Leaderboards + Manifest).");
    }

    /**
     * Runs in the refresh future's callback; it only logs and starts further downloads, and no
     * player is messaged from here.
     */
    private void onManifestLoaded(ManifestData data) {
        // Compares the running version with the manifest the refresh just cached; the log names
        // the manifest's latest core version.
        if (manifestService.isUpdateAvailable(platform.version())) {
            platform.logger().info("A newer GameCraft version (" + data.latestCoreVersion() + ") is available in manifest.xml! Run /gc update core to download it.");
        }
        // Auto-download only fetches into the modules folder; the downloaded JARs are not loaded
        // by this method.
        if (config.autoDownloadModules()) {
            Path modDir = platform.configDir().resolve("modules");
            // Disabled ids are lower-cased into an immutable set before they are matched against
            // catalog ids.
            java.util.Set<String> disabled = java.util.Set.copyOf(config.disabledGames().stream().map(s -> s.toLowerCase(java.util.Locale.ROOT)).toList());
            // With no explicit enabled list and auto-load-all on, every catalog id outside the
            // disabled set is a target; otherwise exactly the enabled list is used, e.g.
            // enabledGames [chess] fetches only chess even if the catalog lists eight modules.
            List<String> targets = config.enabledGames().isEmpty() && config.autoLoadAllModules()
                    ? data.modules().stream().map(ManifestData.ModuleCatalogEntry::id).filter(id -> !disabled.contains(id)).toList()
                    : config.enabledGames();
            for (String id : targets) {
                // Ids that already have a loaded module are skipped; the others are fetched at
                // version latest with the checksum setting, and each result message is only
                // logged.
                if (modules.getModule(id).isEmpty()) {
                    manifestService.downloadModuleAsync(id, "latest", modDir, config.requireUpdateChecksum())
                            .thenAccept(res -> platform.logger().info(res.message()));
                }
            }
        }
    }

    /**
     * The API accessors return the same instances built in the constructor on every call.
     */
    @Override public GameScheduler scheduler() { return scheduler; }
    @Override public MenuService menus() { return (p, m, c) -> {}; }
    @Override public FurnitureService furniture() { return furniture; }
    @Override public StorageService storage() { return storage; }
    @Override public AiService ai() { return ai; }
    @Override public GameSessionManager sessions() { return sessions; }
    @Override public GameBoardService boards() { return boards; }

    /**
     * Concrete-typed accessors, beyond the API interfaces above, for code that needs the engine's
     * own service classes.
     */
    public ModConfig config() { return config; }
    public ModDatabaseStore database() { return database; }
    public ManifestService manifestService() { return manifestService; }
    public ModFurnitureManager furnitureManager() { return furniture; }
    public ModSessionManager sessionManager() { return sessions; }
    public ModBoardService boardService() { return boards; }
    public ModRoomManager roomManager() { return rooms; }
    public ModModuleManager moduleManager() { return modules; }

    public void onPlayerJoin(UUID playerId) {
        // The stats profile is loaded or created straight away; everything else on join is
        // scheduled with tick delays.
        database.loadOrCreateProfile(playerId, platform.playerName(playerId));
        // Sync placed furniture to the player shortly after join
        platform.runDelayedTicks(20L, () -> {
            // Each delayed task checks isOnline again, since the player can leave during the wait.
            // Furniture sync runs after 20 ticks, the pack prompt after 35 and manifest messages
            // after 60, so they reach the player in that order.
            if (platform.isOnline(playerId)) furniture.sync(playerId);
        });

        // Push GameCraft resource pack to Java players (2D boards + flag textures)
        if (config.resourcePackEnabled() && config.resourcePackPromptOnJoin()) {
            // Bedrock players are skipped, and so are players with the client mod ready when
            // resourcePackSkipIfModded is on; both are judged when the task runs, not at join.
            platform.runDelayedTicks(35L, () -> {
                if (!platform.isOnline(playerId) || boards.isBedrockPlayer(playerId)) {
                    return;
                }
                if (config.resourcePackSkipIfModded() && boards.isClientModReady(playerId)) {
                    return;
                }
                pushConfiguredResourcePack(playerId);
            });
        }

        // The update reminder and announcements both read manifest data, so nothing after this is
        // scheduled when the manifest is disabled.
        if (!config.manifestEnabled()) return;
        platform.runDelayedTicks(60L, () -> {
            if (!platform.isOnline(playerId)) return;
            // Admin status is worked out once and used both for the reminder and for the admin
            // flag passed to announcement filtering.
            boolean isAdmin = isAdmin(playerId);
            String current = platform.version();

            // 1. Admin update reminder
            if (isAdmin && config.remindAdminsOnJoin() && manifestService.isUpdateAvailable(current)) {
                // If no manifest is cached even though an update was reported, the text latest is
                // shown in place of a version.
                String latest = manifestService.cached().map(ManifestData::latestCoreVersion).orElse("latest");
                // Versions are passed through esc so manifest-supplied strings are shown literally
                // rather than parsed as tags; the clickable segment carries /gc update core.
                platform.sendClickableChat(playerId, 
                        "<dark_gray>[</dark_gray><gradient:#FFB703:#FB8500><bold>✦ GameCraft Update</bold></gradient><dark_gray>]</dark_gray> <#FFD43B>Version " + esc(latest) + " is available</#FFD43B> <gray>(running " + esc(current) + ")</gray> ",
                        "<#51CF66><bold>[Download Update]</bold></#51CF66>",
                        "/gc update core",
                        "<#E9ECEF>Click to download GameCraft v" + esc(latest) + " from manifest.xml</#E9ECEF>");
            }

            // 2. News & announcements
            if (config.manifestShowAnnouncements()) {
                // The last argument is true on this join path and false in cmdNews.
                for (ManifestData.Announcement a : manifestService.activeAnnouncementsFor(current, isAdmin, playerId, true)) {
                    // The level picks the tag colour: critical and warning have their own, and any
                    // other level, unknown ones included, gets the default.
                    String col = switch (a.level().toLowerCase(java.util.Locale.ROOT)) {
                        case "critical" -> "#FF6B6B";
                        case "warning" -> "#FFD43B";
                        default -> "#63E6BE";
                    };
                    // A blank title becomes GameCraft News; title and message are escaped, while
                    // the colour tag comes only from the fixed choices above.
                    String line = "<dark_gray>[</dark_gray><" + col + "><bold>✦ " + esc(a.title().isBlank() ? "GameCraft News" : a.title())
                            + "</bold></" + col + "><dark_gray>]</dark_gray> <#E9ECEF>" + esc(a.message()) + "</#E9ECEF>";
                    // Announcements with a non-blank URL get a separate link segment; the rest go
                    // out as one plain chat line.
                    if (a.url() != null && !a.url().isBlank()) {
                        platform.sendUrlChat(playerId, line + " ", "<#74C0FC>[Link]</#74C0FC>", a.url(), "<gray>Open " + esc(a.url()) + "</gray>");
                    } else {
                        platform.sendChat(playerId, line);
                    }
                }
            }
        });
    }

    public void onPlayerQuit(UUID playerId) {
        // Removing the player from the match-chat set here keeps it from holding offline ids;
        // manifest per-player state, rooms, sessions and boards are then cleared in that order.
        matchChatEnabled.remove(playerId);
        manifestService.clearPlayer(playerId);
        rooms.onPlayerQuit(playerId);
        sessions.onPlayerQuit(playerId);
        boards.onPlayerQuit(playerId);
    }

    // ── End match on world/dimension change ──
    /** Ends any in-progress match in which an online player has left the match's world. */
    public void tick() {
        // The setting is read on every call; when it is off, or no session is active, the method
        // returns before any per-player work.
        if (!config.endMatchOnWorldChange()) {
            return;
        }
        List<GameSession> active = sessions.getActiveSessions();
        if (active.isEmpty()) {
            return;
        }
        for (GameSession session : active) {
            // Only matches in progress are checked; sessions still waiting or already finished are
            // skipped.
            if (session.state() != GameSessionState.IN_PROGRESS) {
                continue;
            }
            // The world of the match's origin location is the reference every online player is
            // compared against.
            UUID originWorld = session.origin().worldId();
            for (UUID pid : session.players()) {
                // Offline players are skipped, so someone who disconnects is not judged here;
                // quitting is handled by onPlayerQuit.
                if (!platform.isOnline(pid)) {
                    continue;
                }
                UUID currentWorld = platform.playerWorldId(pid);
                // A null world id, meaning the platform could not report one, is not treated as
                // leaving.
                if (currentWorld != null && !currentWorld.equals(originWorld)) {
                    // Player changed dimension/world mid-match — they forfeit
                    UUID winner = (session.players().size() == 2 && !session.isComputerOpponent())
                            ? session.players().stream().filter(id -> !id.equals(pid)).findFirst().orElse(null)
                            : null;
                    // Only a two-human match gives the win to the player who stayed; with a
                    // computer opponent or three or more players the session ends with a null
                    // winner. Example: A and B play, A changes dimension, so B wins.
                    session.broadcastMessage("<#FFD43B>" + esc(session.playerName(pid)) + " left the match dimension.</#FFD43B>");
                    session.end(winner);
                    // Stops scanning this session once it has ended, so it is ended at most once
                    // per tick; the outer loop goes on with the next session.
                    break;
                }
            }
        }
    }

    // ── Dedicated Custom Chat System: standalone GameCraft match chat + global chat ──
    /** Called when a multiplayer session starts to enable private Match Chat for all its players. */
    private void onMultiplayerMatchStart(GameSession session) {
        // Sessions with fewer than two players, such as solo games, are skipped, as is everything
        // when auto match chat is off or the session is null.
        if (!config.autoMatchChatEnabled() || session == null || session.players().size() < 2) {
            return;
        }
        // The channel label uses pretty, e.g. chinese-checkers becomes Chinese Checkers.
        String gameName = pretty(session.moduleId());
        String globalPrefix = config.globalChatPrefix();
        for (UUID pid : session.players()) {
            // Players join the set immediately; only the notice is posted to the main thread,
            // where the online check is made.
            matchChatEnabled.add(pid);
            platform.runMainThread(() -> {
                if (!platform.isOnline(pid)) return;
                platform.sendChat(pid, "<dark_gray>[</dark_gray><#63E6BE><bold>✦ Match Chat</bold></#63E6BE><dark_gray>]</dark_gray> <#E9ECEF>Switched to private <#FFD43B>" + esc(gameName) + "</#FFD43B> match channel. Prefix with <#74C0FC>" + esc(globalPrefix) + "</#74C0FC> for global chat or use <#74C0FC>/gc chat</#74C0FC> to toggle.</#E9ECEF>");
            });
        }
    }

    private void onMatchEnd(GameSession session) {
        if (session == null) {
            return;
        }
        // remove returns true only for players still in match chat, so anyone who had switched to
        // global or already quit gets no notice.
        for (UUID pid : session.players()) {
            if (matchChatEnabled.remove(pid)) {
                platform.runMainThread(() -> {
                    if (!platform.isOnline(pid)) return;
                    platform.sendChat(pid, "<dark_gray>[</dark_gray><#63E6BE><bold>✦ Match Chat</bold></#63E6BE><dark_gray>]</dark_gray> <#ADB5BD>Match ended — returned to normal chat.</#ADB5BD>");
                });
            }
        }
    }

    /**
     * Intercept chat for Match Chat channel and global-chat prefix.
     * Returns true if the message was fully handled and should NOT be broadcast publicly.
     */
    public boolean onPlayerChat(UUID senderId, String rawMessage) {
        // A false return tells the caller to let the message go out as normal chat; players not in
        // the match-chat set are never intercepted.
        if (senderId == null || rawMessage == null || !matchChatEnabled.contains(senderId)) {
            return false;
        }
        // The sender must still be in an in-progress session with two or more players; otherwise
        // the entry is stale and is removed, so the next message returns false at the first check.
        GameSession session = sessions.getPlayerSession(senderId)
                .filter(s -> s.state() == GameSessionState.IN_PROGRESS && s.players().size() >= 2)
                .orElse(null);
        if (session == null) {
            matchChatEnabled.remove(senderId);
            return false;
        }
        String globalPrefix = config.globalChatPrefix();
        // A message starting with the global prefix and longer than it passes through. Example:
        // prefix ! gives false for !hi, but a message of just ! is sent to match chat.
        if (!globalPrefix.isEmpty() && rawMessage.startsWith(globalPrefix) && rawMessage.length() > globalPrefix.length()) {
            // User explicitly requested global chat — do not intercept
            return false;
        }
        // Game and sender names are read before the main-thread task; the message itself is
        // escaped so tags the player types show literally.
        String gameName = pretty(session.moduleId());
        String senderName = platform.playerName(senderId);
        // true is returned without waiting for this task; delivery to the members runs later on
        // the main thread.
        platform.runMainThread(() -> {
            for (UUID memberId : session.players()) {
                if (!platform.isOnline(memberId)) continue;
                // The sender's flag is formatted per viewer because formatFlaggedPlayer takes the
                // viewer's Bedrock status, so one message can look different to Java and Bedrock
                // members.
                boolean viewerBedrock = boards.isBedrockPlayer(memberId);
                String flaggedSender = sessions.formatFlaggedPlayer(senderId, senderName, viewerBedrock);
                platform.sendChat(memberId, "<dark_gray>[</dark_gray><#63E6BE><bold>✦ " + esc(gameName) + "</bold></#63E6BE><dark_gray>]</dark_gray> " + flaggedSender + "<dark_gray>:</dark_gray> <#F8F9FA>" + esc(rawMessage) + "</#F8F9FA>");
            }
        });
        return true;
    }

    /**
     * Returns true only when a prompt was sent; cmdPack picks its reply from the result, while the
     * join task ignores it.
     */
    private boolean pushConfiguredResourcePack(UUID playerId) {
        if (!config.resourcePackEnabled() || boards.isBedrockPlayer(playerId)) {
            return false;
        }
        // The source setting is trimmed and lower-cased; disabled or none stops here with false.
        String source = config.resourcePackSource().trim().toLowerCase(java.util.Locale.ROOT);
        if ("disabled".equals(source) || "none".equals(source)) {
            return false;
        }
        String url = "";
        String sha1 = "";
        boolean req = config.resourcePackRequired();
        String prompt = config.resourcePackPrompt();

        // With source manifest, the pack entry from the cached manifest is used; no fetch is made
        // here.
        if ("manifest".equals(source)) {
            ManifestData data = manifestService.cached().orElse(null);
            // Manifest values apply only if the pack entry exists and reports a valid URL. Its
            // required flag can turn required on but not off, and its prompt is used only when the
            // config prompt is blank.
            if (data != null && data.javaResourcePack() != null && data.javaResourcePack().hasValidUrl()) {
                url = data.javaResourcePack().url().trim();
                sha1 = data.javaResourcePack().sha1() == null ? "" : data.javaResourcePack().sha1().trim();
                req = req || data.javaResourcePack().required();
                if (prompt == null || prompt.isBlank()) {
                    prompt = data.javaResourcePack().prompt();
                }
            }
        }
        // Any other source, or a manifest without a usable pack, falls back to the configured
        // public URL and SHA-1.
        if (url.isBlank()) {
            url = config.resourcePackPublicUrl().trim();
            sha1 = config.resourcePackSha1().trim();
        }
        if (url.isBlank() || !(url.startsWith("https://") || url.startsWith("http://"))) {
            return false;
        }
        // A default question is shown when neither config nor manifest supplies a prompt.
        platform.sendResourcePackPrompt(playerId, url, sha1, req,
                prompt == null || prompt.isBlank() ? "Download the GameCraft 2D Boards & Flags resource pack?" : prompt);
        return true;
    }

    public boolean handleBlockBreak(UUID playerId, UUID worldId, int x, int y, int z, boolean sneaking) {
        // Players in a match always get true, before any furniture lookup. false means the block
        // is not furniture and the engine takes no part.
        if (sessions.inGame(playerId)) return true;
        UUID furnId = furniture.furnitureAt(worldId, x, y, z);
        if (furnId == null) return false;
        // An admin who is sneaking removes the whole piece by its furniture id; everyone else gets
        // the protection notice, and the method still returns true.
        if (sneaking && isAdmin(playerId)) {
            furniture.remove(furnId);
            tell(playerId, "<#51CF66>✓ Removed GameCraft furniture.</#51CF66>");
            return true;
        }
        tell(playerId, "<#FFD43B>GameCraft furniture is protected. Admins can sneak-break or run /gc furniture remove.</#FFD43B>");
        return true;
    }

    public boolean handleBlockUse(UUID playerId, UUID worldId, int x, int y, int z) {
        // Block use is also answered with true for players in a match, before any furniture
        // lookup.
        if (sessions.inGame(playerId)) return true;
        UUID furnId = furniture.furnitureAt(worldId, x, y, z);
        if (furnId == null) return false;
        // The type is looked up again by position; only chair and table react, and any other
        // furniture type returns false.
        String type = furniture.furnitureTypeAt(worldId, x, y, z);
        if ("chair".equals(type)) {
            furniture.sit(playerId, furnId);
            return true;
        }
        if ("table".equals(type)) {
            openLobbyDialog(playerId);
            return true;
        }
        return false;
    }

    public boolean handleFurnitureItemUse(UUID playerId, String kind, String gameId, UUID worldId, int x, int y, int z) {
        // Item use returns true on every path past this point, including refusals for non-admins
        // and failed placements.
        if (sessions.inGame(playerId)) return true;
        if (!isAdmin(playerId)) {
            tell(playerId, "<#FF6B6B>Only operators can place GameCraft furniture.</#FF6B6B>");
            return true;
        }
        try {
            // The player's position is read only for the yaw a chair faces; with no position the
            // chair gets yaw 0.
            ModPlatform.PlayerPos pos = platform.playerPosition(playerId);
            GameLocation loc = new GameLocation(worldId, x, y, z);
            // Any kind other than table is placed as a chair.
            if ("table".equals(kind)) {
                furniture.placeGameTable(gameId, loc);
                tell(playerId, "<#51CF66>✦ Placed " + esc(pretty(gameId)) + " 3×3 table!</#51CF66>");
            } else {
                furniture.placeChairForGame(gameId, loc, pos == null ? 0f : pos.yaw());
                tell(playerId, "<#51CF66>✦ Placed " + esc(pretty(gameId)) + " chair! Right-click to sit.</#51CF66>");
            }
        } catch (IllegalArgumentException ex) {
            // Placement refusals from the furniture manager come as IllegalArgumentException; the
            // message is shown escaped and the method still returns true.
            tell(playerId, "<#FF6B6B>" + esc(ex.getMessage()) + "</#FF6B6B>");
        }
        return true;
    }

    /**
     * Admin-only command lines are added at the end when isAdmin holds.
     */
    public void cmdHelp(UUID playerId) {
        tell(playerId, "<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT</bold></gradient> <dark_gray>•</dark_gray> <#63E6BE>" + esc(platform.platformName()) + " Edition (2D Dialogs + 3D Mod)</#63E6BE>");
        tell(playerId, "<#FFD43B>/gc play</#FFD43B> <dark_gray>—</dark_gray> <#E9ECEF>Lobby Dialog</#E9ECEF> <dark_gray>•</dark_gray> <#FFD43B>/gc mode [2d|3d|auto]</#FFD43B> <dark_gray>—</dark_gray> <#E9ECEF>Switch 2D/3D</#E9ECEF>");
        tell(playerId, "<#63E6BE>/gc flag [country]</#63E6BE> <dark_gray>•</dark_gray> <#FFD43B>/gc lb [game] [sort]</#FFD43B> <dark_gray>•</dark_gray> <#74C0FC>/gc stats [player]</#74C0FC>");
        tell(playerId, "<#4DABF7>/gc invite ‹player›</#4DABF7> <dark_gray>•</dark_gray> <#51CF66>/gc accept [host]</#51CF66> <dark_gray>•</dark_gray> <#FFD43B>/gc timer [unlimited|5+3|30s]</#FFD43B> <dark_gray>•</dark_gray> <#63E6BE>/gc start</#63E6BE> <dark_gray>•</dark_gray> <#FF6B6B>/gc forfeit</#FF6B6B>");
        tell(playerId, "<#74C0FC>/gc chat [match|global]</#74C0FC> <dark_gray>•</dark_gray> <#74C0FC>/gc news</#74C0FC> <dark_gray>•</dark_gray> <#74C0FC>/gc pack</#74C0FC> <dark_gray>•</dark_gray> <#E599F7>/gc clientmod</#E599F7>");
        tell(playerId, "<#74C0FC>/gc status</#74C0FC> <dark_gray>•</dark_gray> <#74C0FC>/gc modules</#74C0FC> <dark_gray>•</dark_gray> <#E599F7>/gc sit</#E599F7> <dark_gray>•</dark_gray> <#E599F7>/gc stand</#E599F7>");
        if (isAdmin(playerId)) {
            tell(playerId, "<#FF922B>/gc update [check|core [ver]|module ‹id|all› [ver]]</#FF922B>");
            tell(playerId, "<#FF922B>/gc furniture table|chair|give|remove</#FF922B> <dark_gray>•</dark_gray> <#FF922B>/gc reload</#FF922B> <dark_gray>•</dark_gray> <#FF922B>/gc enable|disable ‹id›</#FF922B>");
        }
    }

    public boolean isAdmin(UUID playerId) {
        // Platform admin status is the fallback handed to the LuckPerms bridge for
        // gamecraft.admin; without LuckPerms it is the answer itself.
        boolean base = platform.isAdmin(playerId);
        return config.luckPermsEnabled()
                ? io.github.drarevex.gamecraft.mod.compat.ModLuckPermsBridge.hasPermission(playerId, "gamecraft.admin", base)
                : base;
    }

    public boolean hasPermission(UUID playerId, String node, boolean defaultAllowed) {
        // Without LuckPerms the default comes back unchanged, so nodes defaulted to true are open
        // to everyone and nodes defaulted to isAdmin stay admin-only.
        return config.luckPermsEnabled()
                ? io.github.drarevex.gamecraft.mod.compat.ModLuckPermsBridge.hasPermission(playerId, node, defaultAllowed)
                : defaultAllowed;
    }

    /**
     * Read-only summary; nothing is changed and nothing is fetched.
     */
    public void cmdStatus(UUID playerId) {
        tell(playerId, "<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT STATUS</bold></gradient> <dark_gray>•</dark_gray> <#FFD43B>v" + esc(platform.version()) + "</#FFD43B>");
        tell(playerId, "<#ADB5BD>Platform:</#ADB5BD> <#E9ECEF>" + esc(platform.platformName()) + " " + esc(platform.mcVersion()) + "</#E9ECEF>");
        tell(playerId, "<#ADB5BD>Loaded modules:</#ADB5BD> <#63E6BE><bold>" + modules.loadedModules().size() + "</bold></#63E6BE> <dark_gray>•</dark_gray> <#ADB5BD>2D Mode:</#ADB5BD> " + onOff(config.enable2DMode()));
        tell(playerId, "<#ADB5BD>Active matches:</#ADB5BD> <#4DABF7><bold>" + sessions.getActiveSessions().size() + "</bold></#4DABF7>");
        
        boolean mod = boards.isClientModReady(playerId);
        boolean bedrock = boards.isBedrockPlayer(playerId);
        boolean legacy = boards.usesLegacyChatFallback(playerId);
        boolean is2D = boards.uses2DMode(playerId);
        String self = sessions.formatFlaggedPlayer(playerId, platform.playerName(playerId), bedrock);
        String clientVer = boards.clientVersionLabel(playerId);
        
        // Client label priority: Bedrock first, then legacy clients, then the 3D mod with the
        // active view, and vanilla Java otherwise.
        tell(playerId, "<#ADB5BD>Your profile:</#ADB5BD> " + self + " <dark_gray>•</dark_gray> "
                + (bedrock ? "<#63E6BE><bold>✓ Bedrock / Geyser (3D + Dialogs)</bold></#63E6BE>" : legacy ? "<#FFD43B><bold>✓ Legacy Client (" + esc(clientVer) + " • Chat UI)</bold></#FFD43B>" : mod ? "<#51CF66><bold>✓ 3D Mod Connected</bold></#51CF66> <gray>(Active: " + (is2D ? "2D" : "3D") + ")</gray>" : "<#63E6BE><bold>✓ Vanilla Java (" + esc(clientVer) + " • 2D Dialog Mode)</bold></#63E6BE>"));
        
        ModPlatform.PlayerPos pos = platform.playerPosition(playerId);
        // The dimension line appears only when a position with a world key is known, and reports
        // whether the worlds policy allows games there.
        if (pos != null && pos.worldKey() != null) {
            boolean allowed = config.isWorldAllowed(pos.worldKey());
            tell(playerId, "<#ADB5BD>Dimension:</#ADB5BD> <#E9ECEF>" + esc(pos.worldKey()) + "</#E9ECEF> <dark_gray>•</dark_gray> "
                    + (allowed ? "<#51CF66>Games Allowed</#51CF66>" : "<#FF6B6B>Blocked by worlds policy</#FF6B6B>"));
        }
        
        // Each integration shows as active only when it is enabled in config and its bridge also
        // reports itself available.
        tell(playerId, "<#ADB5BD>Integrations:</#ADB5BD> <#51CF66>LuckPerms</#51CF66>=" + (config.luckPermsEnabled() && io.github.drarevex.gamecraft.mod.compat.ModLuckPermsBridge.isAvailable() ? "<#51CF66>hooked</#51CF66>" : "<gray>vanilla</gray>")
                + " <dark_gray>•</dark_gray> <#74C0FC>ViaVersion</#74C0FC>=" + (config.viaVersionEnabled() && io.github.drarevex.gamecraft.mod.compat.ViaProtocolSupport.isAvailable() ? "<#51CF66>detected</#51CF66>" : "<gray>off</gray>")
                + " <dark_gray>•</dark_gray> <#FFD43B>Worlds</#FFD43B>=<#E9ECEF>" + esc(config.worldsMode()) + "</#E9ECEF>");
        // The manifest entry reflects only the cached manifest, so it reads not loaded until a
        // refresh has succeeded.
        tell(playerId, "<#ADB5BD>Standalone:</#ADB5BD> <#FFD43B>MatchChat</#FFD43B>=" + onOff(config.autoMatchChatEnabled())
                + " <dark_gray>•</dark_gray> <#74C0FC>Flags</#74C0FC>=" + onOff(config.flagsEnabled())
                + " <dark_gray>•</dark_gray> <#E599F7>Manifest</#E599F7>=" + (manifestService.cached().isPresent()
                ? "<#51CF66>v" + esc(manifestService.cached().get().latestCoreVersion()) + "</#51CF66>"
                : "<gray>not loaded</gray>"));
        tell(playerId, "<#ADB5BD>In-Game HUD:</#ADB5BD> <#FFD43B>Toasts</#FFD43B>=" + onOff(config.toastsEnabled())
                + " <dark_gray>•</dark_gray> <#74C0FC>TabList</#74C0FC>=" + onOff(config.tablistEnabled())
                + " <dark_gray>•</dark_gray> <#E599F7>BossBar</#E599F7>=" + onOff(config.bossbarEnabled()));
    }

    public void cmdModules(UUID playerId) {
        tell(playerId, "<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT LIBRARY</bold></gradient>");
        // Only modules that actually loaded are listed; an empty list gets the install hint and
        // stops.
        List<GameModule> list = modules.loadedModules();
        if (list.isEmpty()) {
            tell(playerId, "<#ADB5BD>No game module JARs loaded. Run <#FFD43B>/gc update module all</#FFD43B> or drop JARs into <#FFD43B>config/gamecraft/modules/</#FFD43B>.</#ADB5BD>");
            return;
        }
        for (GameModule m : list) {
            tell(playerId, "<#63E6BE>◆ <bold>" + esc(m.descriptor().displayName()) + "</bold></#63E6BE> <#FFD43B>v" + esc(m.descriptor().version()) + "</#FFD43B> <dark_gray>—</dark_gray> <#E9ECEF>" + esc(m.descriptor().description()) + "</#E9ECEF>");
        }
    }

    public void cmdMode(UUID playerId, String modeArg) {
        // Bedrock players cannot switch views, so they get the fixed explanation even when only
        // asking for status.
        if (boards.isBedrockPlayer(playerId)) {
            tell(playerId, "<#63E6BE>Bedrock / Floodgate players strictly use 3D Tabletop + Forms/Dialogs with the Bedrock resource pack.</#63E6BE>");
            return;
        }
        boolean modded = boards.isClientModReady(playerId);
        // With no argument the current view is reported; no permission check is needed for that.
        if (modeArg == null || modeArg.isBlank()) {
            boolean is2D = boards.uses2DMode(playerId);
            tell(playerId, "<#ADB5BD>Current view mode:</#ADB5BD> <#FFD43B><bold>" + (is2D ? "2D Dialog" : "3D Tabletop") + "</bold></#FFD43B> "
                    + (modded ? "<gray>— Use /gc mode 2d, /gc mode 3d, or /gc mode auto.</gray>" : "<gray>— Install the optional 3D client mod (/gc clientmod) to unlock 3D switching.</gray>"));
            return;
        }
        // The permission is checked only when a change is requested.
        if (!hasPermission(playerId, "gamecraft.mode.switch", true)) {
            tell(playerId, "<#FF6B6B>You do not have permission to switch render modes.</#FF6B6B>");
            return;
        }
        String modeLower = modeArg.trim().toLowerCase(java.util.Locale.ROOT);
        // Only 2d, 3d and auto are accepted after trimming and lower-casing; anything else is
        // rejected before parsing.
        if (!modeLower.equals("2d") && !modeLower.equals("3d") && !modeLower.equals("auto")) {
            tell(playerId, "<#FFD43B>Unknown view mode. Use /gc mode 2d, /gc mode 3d, or /gc mode auto.</#FFD43B>");
            return;
        }
        ProfileStatsStore.RenderMode next = ProfileStatsStore.RenderMode.parse(modeLower);
        // 3D without the client mod saves nothing and opens the client-mod download dialog.
        if (next == ProfileStatsStore.RenderMode.MODE_3D && !modded) {
            tell(playerId, "<#FFD43B>3D mode requires the GameCraft client mod. You are currently in 2D Dialog mode — run /gc clientmod for downloads!</#FFD43B>");
            openClientModDialog(playerId);
            return;
        }
        // 2D is refused when the server has turned 2D mode off; auto and 3D are not affected by
        // that setting.
        if (next == ProfileStatsStore.RenderMode.MODE_2D && !config.enable2DMode()) {
            tell(playerId, "<#FF6B6B>2D Dialog gameplay is disabled by server config.</#FF6B6B>");
            return;
        }
        // The choice is saved to the profile first, then the board view is refreshed for the new
        // mode.
        database.updateRenderMode(playerId, platform.playerName(playerId), next);
        tell(playerId, "<#51CF66>✓ GameCraft render mode set to <bold>" + next.label() + "</bold>!</#51CF66>");
        boards.refreshViewAfterModeSwitch(playerId);
    }

    public void cmdFlag(UUID playerId, String query) {
        // Flags can be switched off server-wide, which makes the command only print a notice.
        if (!config.flagsEnabled()) {
            tell(playerId, "<gray>Country flags are disabled on this server.</gray>");
            return;
        }
        if (!hasPermission(playerId, "gamecraft.flag.change", true)) {
            tell(playerId, "<#FF6B6B>You do not have permission to change your country flag.</#FF6B6B>");
            return;
        }
        // A blank query opens the picker on page 0, which shows the popular list.
        if (query == null || query.isBlank()) {
            openCountryPickerDialog(playerId, "", 0, false);
            return;
        }
        // An unresolved query opens the search dialog filled in with the trimmed text, so the
        // player can correct it.
        String resolved = CountryCatalog.resolve(query).orElse(null);
        if (resolved == null) {
            // Open search dialog pre-filled with invalid attempt
            openCountryPickerDialog(playerId, query.trim(), 0, false);
            return;
        }
        applyCountry(playerId, resolved, false);
    }

    public void applyCountry(UUID playerId, String code, boolean continueToLobby) {
        // Both conditions are checked again here rather than relying on the caller.
        if (!config.flagsEnabled() || !hasPermission(playerId, "gamecraft.flag.change", true)) {
            tell(playerId, "<#FF6B6B>You do not have permission to change your country flag.</#FF6B6B>");
            return;
        }
        // The code is normalised before it is stored or shown.
        String norm = CountryCatalog.normalize(code);
        database.updateCountry(playerId, platform.playerName(playerId), norm);
        boolean bedrock = boards.isBedrockPlayer(playerId);
        // Flag glyphs are used only for Java players and only when glyphs are enabled; otherwise
        // the badge is built without them.
        String badge = CountryCatalog.flagBadgeMini(norm, config.flagGlyphsEnabled() && !bedrock);
        tell(playerId, "<#51CF66>✓ Country flag set to </#51CF66>" + badge + " <#FFD43B>" + esc(CountryCatalog.displayName(norm)) + "</#FFD43B> <gray>(GameCraft-only)</gray>");
        // The first-play path continues to the lobby with skipCountryPrompt true, so the lobby
        // does not route back into the picker.
        if (continueToLobby) {
            openLobbyDialog(playerId, true);
        }
    }

    public void cmdChat(UUID playerId, String channelArg) {
        // Match chat only applies in an in-progress session with two or more players; otherwise
        // the player is taken out of the set and told so.
        boolean inMatch = sessions.getPlayerSession(playerId)
                .filter(s -> s.state() == GameSessionState.IN_PROGRESS && s.players().size() >= 2)
                .isPresent();
        if (!inMatch) {
            matchChatEnabled.remove(playerId);
            tell(playerId, "<gray>Match chat is only active during multiplayer GameCraft matches.</gray>");
            return;
        }
        // match and global set the channel directly; any other argument, including none, toggles,
        // e.g. a player in match chat running /gc chat goes to global.
        boolean next;
        if (channelArg != null && channelArg.equalsIgnoreCase("match")) {
            next = true;
        } else if (channelArg != null && channelArg.equalsIgnoreCase("global")) {
            next = false;
        } else {
            next = !matchChatEnabled.contains(playerId);
        }
        if (next) {
            matchChatEnabled.add(playerId);
        } else {
            matchChatEnabled.remove(playerId);
        }
        tell(playerId, next
                ? "<#63E6BE>✓ Switched to private Match Chat channel.</#63E6BE> <gray>(Prefix with " + esc(config.globalChatPrefix()) + " for global chat)</gray>"
                : "<#FFD43B>✓ Switched to Global Chat.</#FFD43B> <gray>(Use /gc chat match to return to Match Chat)</gray>");
    }

    public void cmdNews(UUID playerId) {
        // Only announcements already cached by the manifest service are shown; the last argument
        // is false here, unlike the join path.
        List<ManifestData.Announcement> list = manifestService.activeAnnouncementsFor(platform.version(), isAdmin(playerId), playerId, false);
        tell(playerId, "<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT ANNOUNCEMENTS</bold></gradient>");
        if (list.isEmpty()) {
            tell(playerId, "<#ADB5BD>No announcements in manifest.xml right now.</#ADB5BD>");
            return;
        }
        for (ManifestData.Announcement a : list) {
            String col = switch (a.level().toLowerCase(java.util.Locale.ROOT)) {
                case "critical" -> "#FF6B6B";
                case "warning" -> "#FFD43B";
                default -> "#63E6BE";
            };
            String line = "<" + col + "><bold>◆ " + esc(a.title().isBlank() ? "Notice" : a.title()) + "</bold></" + col + "> <dark_gray>—</dark_gray> <#E9ECEF>" + esc(a.message()) + "</#E9ECEF>";
            if (a.url() != null && !a.url().isBlank()) {
                // sendUrlChat does not go through tell, so the GameCraft prefix is added here by
                // hand.
                platform.sendUrlChat(playerId, PREFIX + line + " ", "<#74C0FC>[Link]</#74C0FC>", a.url(), "<gray>Open link</gray>");
            } else {
                tell(playerId, line);
            }
        }
    }

    public void cmdPack(UUID playerId) {
        // Bedrock players get the Geyser notice and no prompt.
        if (boards.isBedrockPlayer(playerId)) {
            tell(playerId, "<#63E6BE>Bedrock resource packs are pushed automatically by GeyserMC when you join.</#63E6BE>");
            return;
        }
        // The reply depends on whether a URL was found; the same config and manifest rules as the
        // join prompt apply.
        if (pushConfiguredResourcePack(playerId)) {
            tell(playerId, "<#51CF66>✓ Sent GameCraft resource pack prompt (flags + 2D boards + 3D models)!</#51CF66>");
        } else {
            tell(playerId, "<#FFD43B>No Java resource pack URL is configured yet in manifest.xml or config/gamecraft/config.yml.</#FFD43B>");
        }
    }

    public void cmdStats(UUID viewerId, String targetName) {
        // Lookup order: the caller's own profile for a blank name, then an online player by name,
        // then a stored profile by name.
        if (targetName == null || targetName.isBlank()) {
            openProfileStatsDialog(viewerId, viewerId, platform.playerName(viewerId));
            return;
        }
        UUID onlineId = platform.findPlayerByName(targetName);
        if (onlineId != null) {
            openProfileStatsDialog(viewerId, onlineId, platform.playerName(onlineId));
            return;
        }
        // For offline targets the stored profile is passed on, so the dialog does not fall back to
        // the cache.
        database.findPlayerByName(targetName).ifPresentOrElse(prof -> openProfileStatsDialog(viewerId, prof.playerId(), prof.playerName(), prof),
                () -> tell(viewerId, "<#FFD43B>No GameCraft stats found for <white>" + esc(targetName) + "</white>.</#FFD43B>"));
    }

    public void cmdUpdateCheck(UUID playerId) {
        // Admin-only; the refresh runs off the main thread and its reply is posted back to it.
        if (!isAdmin(playerId)) { tell(playerId, "<#FF6B6B>Only operators can run /gc update.</#FF6B6B>"); return; }
        tell(playerId, "<#74C0FC>Checking manifest.xml…</#74C0FC>");
        String current = platform.version();
        // isUpdateAvailable is called inside the callback, after the refresh has finished, and an
        // empty result means the fetch gave nothing.
        manifestService.refreshAsync().thenAccept(opt -> platform.runMainThread(() -> {
            if (!platform.isOnline(playerId)) return;
            if (opt.isEmpty()) { tell(playerId, "<#FFD43B>Could not fetch manifest.xml (check URL & connectivity in config.yml).</#FFD43B>"); return; }
            ManifestData data = opt.get();
            boolean newer = manifestService.isUpdateAvailable(current);
            tell(playerId, "<gradient:#FFB703:#FB8500><bold>✦ Manifest Status</bold></gradient> <#ADB5BD>Installed:</#ADB5BD> <#E9ECEF>" + esc(current) + "</#E9ECEF> <dark_gray>•</dark_gray> <#ADB5BD>Latest:</#ADB5BD> " + (newer ? "<#51CF66><bold>" : "<#FFD43B>") + esc(data.latestCoreVersion()) + (newer ? "</bold> (Update available!)</#51CF66>" : " (Up to date)</#FFD43B>"));
            tell(playerId, "<gray>Use /gc update core [version] or /gc update module ‹id|all› [version] to download.</gray>");
        }));
    }

    public void cmdUpdateCore(UUID playerId, String version) {
        if (!isAdmin(playerId)) { tell(playerId, "<#FF6B6B>Only operators can run /gc update.</#FF6B6B>"); return; }
        // The loader key is the platform name lower-cased, e.g. Fabric becomes fabric, and is sent
        // to the manifest service with the Minecraft version.
        String loaderKey = platform.platformName().toLowerCase(java.util.Locale.ROOT);
        String mc = platform.mcVersion();
        tell(playerId, "<#74C0FC>Downloading GameCraft " + esc(loaderKey) + " " + esc(mc) + " (" + esc(version) + ")…</#74C0FC>");
        // The core JAR is downloaded into the updates folder only; the success message tells the
        // admin to copy it into mods/ and restart.
        manifestService.downloadCoreAsync(loaderKey, mc, version, platform.updatesDir(), config.requireUpdateChecksum())
                .thenAccept(res -> platform.runMainThread(() -> {
                    if (!platform.isOnline(playerId)) return;
                    tell(playerId, (res.success() ? "<#51CF66>✓ " : "<#FF6B6B>✕ ") + esc(res.message()) + (res.success() ? " Copy from " + esc(platform.updatesDir().toString()) + " into mods/ and restart.</#51CF66>" : "</#FF6B6B>"));
                }));
    }

    public void cmdUpdateModule(UUID playerId, String moduleId, String version) {
        if (!isAdmin(playerId)) { tell(playerId, "<#FF6B6B>Only operators can run /gc update.</#FF6B6B>"); return; }
        Path modDir = platform.configDir().resolve("modules");
        // all expands to every id in the cached catalog.
        if ("all".equalsIgnoreCase(moduleId)) {
            // The fixed list is used when no manifest is cached or its catalog is empty.
            List<String> targets = manifestService.cached().map(d -> d.modules().stream().map(ManifestData.ModuleCatalogEntry::id).toList()).filter(l -> !l.isEmpty())
                    .orElse(List.of("chess", "checkers", "ludo", "chinese-checkers", "monopoly", "uno", "solitaire", "sudoku"));
            tell(playerId, "<#74C0FC>Downloading all " + targets.size() + " game modules (" + esc(version) + ")…</#74C0FC>");
            for (String id : targets) {
                // Each module downloads on its own and reports its own result line, so replies can
                // arrive in any order.
                manifestService.downloadModuleAsync(id, version, modDir, config.requireUpdateChecksum())
                        .thenAccept(res -> platform.runMainThread(() -> { if (platform.isOnline(playerId)) tell(playerId, (res.success() ? "<#51CF66>✓ " : "<#FF6B6B>✕ ") + esc(res.message()) + (res.success() ? "</#51CF66>" : "</#FF6B6B>")); }));
            }
        } else {
            tell(playerId, "<#74C0FC>Downloading module '" + esc(moduleId) + "' (" + esc(version) + ")…</#74C0FC>");
            manifestService.downloadModuleAsync(moduleId, version, modDir, config.requireUpdateChecksum())
                    .thenAccept(res -> platform.runMainThread(() -> { if (platform.isOnline(playerId)) tell(playerId, (res.success() ? "<#51CF66>✓ " : "<#FF6B6B>✕ ") + esc(res.message()) + (res.success() ? " Restart to load the updated module.</#51CF66>" : "</#FF6B6B>")); }));
        }
    }

    public void handleClose2D(UUID playerId) {
        // The 2D board is marked closed before the client dialog is closed.
        boards.mark2DClosed(playerId);
        platform.closeDialog(playerId);
    }

    // ── 2D Rhea Dialog UI Generators ──

    public void openLobbyDialog(UUID playerId) {
        // The plain lobby entry never skips the first-play flag picker.
        openLobbyDialog(playerId, false);
    }

    public void openLobbyDialog(UUID playerId, boolean skipCountryPrompt) {
        // Gates run in order: use permission, legacy-version block, then the worlds policy; each
        // one stops with a message.
        if (!hasPermission(playerId, "gamecraft.use", true)) { tell(playerId, "<#FF6B6B>You do not have permission to use GameCraft.</#FF6B6B>"); return; }
        if (boards.isLegacyBlocked(playerId)) { tell(playerId, "<#FF6B6B>Please join on Minecraft 1.21.6+ to play GameCraft on this server.</#FF6B6B>"); return; }
        ModPlatform.PlayerPos pos = platform.playerPosition(playerId);
        // A player in a blocked dimension passes only with gamecraft.bypass.world, whose default
        // is their admin status.
        if (pos != null && !config.isWorldAllowed(pos.worldKey()) && !hasPermission(playerId, "gamecraft.bypass.world", isAdmin(playerId))) {
            tell(playerId, "<#FF6B6B>GameCraft matches are disabled in dimension " + esc(pos.worldKey()) + ".</#FF6B6B>");
            return;
        }
        // Legacy clients get clickable chat lines that run the same /gc _setup commands as the
        // dialog buttons.
        if (boards.usesLegacyChatFallback(playerId)) {
            tell(playerId, "<gold><bold>✦ GAMECRAFT LOBBY (Legacy " + esc(boards.clientVersionLabel(playerId)) + ")</bold></gold>");
            for (GameModule m : modules.loadedModules()) {
                platform.sendClickableChat(playerId, "  ", "<#FFD43B><bold>[" + esc(m.descriptor().displayName()) + "]</bold></#FFD43B>", "/gc _setup " + m.descriptor().id(), "<gray>" + esc(m.descriptor().description()) + "</gray>");
            }
            return;
        }

        // Country picker for players who have not chosen a flag yet
        if (!skipCountryPrompt && config.flagsEnabled() && config.promptFlagOnFirstPlay() && hasPermission(playerId, "gamecraft.flag.change", true)) {
            // Players who have never chosen a country get the picker first, with continueToLobby
            // true so choosing returns them to the lobby.
            ProfileStatsStore.PlayerProfile prof = database.getCachedProfile(playerId, platform.playerName(playerId));
            if (!prof.countryChosen()) {
                openCountryPickerDialog(playerId, "", 0, true);
                return;
            }
        }

        // Modules, pending invites and the room view are read once and used for both body and
        // buttons.
        List<GameModule> available = modules.loadedModules();
        int pending = rooms.pendingInvites(playerId).size();
        ModRoomManager.RoomView room = rooms.roomView(playerId);

        boolean mod = boards.isClientModReady(playerId);
        boolean bedrock = boards.isBedrockPlayer(playerId);
        boolean using2D = boards.uses2DMode(playerId);
        String self = sessions.formatFlaggedPlayer(playerId, platform.playerName(playerId), bedrock);

        List<String> body = new ArrayList<>();
        // The first body line shows the flagged name and which client path is active: Bedrock, the
        // 3D mod with its current view, or plain 2D.
        body.add("<#ADB5BD>Player:</#ADB5BD> " + self + "\n" + (bedrock ? "<#63E6BE>✓ Bedrock / Geyser 3D + Dialogs ready.</#63E6BE> <gray>(Bedrock resource pack required)</gray>" : (mod ? "<#51CF66>✓ 3D Mod connected</#51CF66> <dark_gray>•</dark_gray> <#FFD43B>Active View: " + (using2D ? "2D Dialog" : "3D Tabletop") + "</#FFD43B> <gray>(Switch anytime via /gc mode)</gray>" : "<#63E6BE>✓ 2D Dialog Mode ready!</#63E6BE> <gray>No client mod needed — play in 2D, or install the optional 3D mod via /gc clientmod.</gray>")));
        if (room != null) {
            body.add("<#63E6BE>Active room:</#63E6BE> <#E9ECEF>" + esc(pretty(room.gameId())) + "</#E9ECEF> <dark_gray>(" + room.joined() + "/" + room.capacity() + ")</dark_gray>");
        }
        if (available.isEmpty()) body.add("<#ADB5BD>Use <#FFD43B>/gc update module all</#FFD43B> or drop module JARs into <#FFD43B>config/gamecraft/modules/</#FFD43B> and restart.</#ADB5BD>");

        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        // The invitations label turns highlighted and shows the count when any invites are
        // pending.
        buttons.add(ModDialogSpec.ButtonSpec.runCommand(pending == 0 ? "<#63E6BE>✉ Invitations</#63E6BE>" : "<#FFD43B>✉ Invitations (" + pending + ")</#FFD43B>", "<#ADB5BD>View multiplayer room invitations</#ADB5BD>", 150, "/gc _inv"));
        buttons.add(ModDialogSpec.ButtonSpec.runCommand(room == null ? "<#FFD43B>★ Room & Lobby</#FFD43B>" : "<#51CF66>★ My Room (" + room.joined() + "/" + room.capacity() + ")</#51CF66>", "<#ADB5BD>Manage your multiplayer room</#ADB5BD>", 150, "/gc room"));
        
        // The leaderboard button opens the overall list sorted by ELO at page 0.
        if (hasPermission(playerId, "gamecraft.leaderboard", true)) {
            buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#FFD43B>🏆 Leaderboards</#FFD43B>", "<#ADB5BD>ELO rankings, wins, streaks, and flags</#ADB5BD>", 150, "/gc _lb overall elo 0"));
        }
        buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#63E6BE>🏳 Flag & Profile</#63E6BE>", "<#ADB5BD>View your stats or change country flag</#ADB5BD>", 150, "/gc stats"));
        
        // Modded Java players with the permission get a toggle; switching to 2D is offered only
        // when 2D is enabled, while switching back to 3D from 2D is always offered.
        if (mod && !bedrock && hasPermission(playerId, "gamecraft.mode.switch", true) && (using2D || config.enable2DMode())) {
            buttons.add(ModDialogSpec.ButtonSpec.runCommand(using2D ? "<#74C0FC>🎲 Switch to 3D</#74C0FC>" : "<#74C0FC>🗺 Switch to 2D</#74C0FC>", "<#ADB5BD>Toggle between 2D Dialogs and 3D Tabletops</#ADB5BD>", 150, using2D ? "/gc mode 3d" : "/gc mode 2d"));
        } else if (!mod && !bedrock) {
            // Java players without the mod get the download button; Bedrock players get neither
            // button.
            buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#E599F7>⬇ Get 3D Mod</#E599F7>", "<#ADB5BD>Optional Fabric/NeoForge client mod for 3D tables</#ADB5BD>", 150, "/gc clientmod"));
        }
        
        // One setup button per loaded module, each running /gc _setup with the module id.
        for (GameModule m : available) {
            buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#FFD43B><bold>" + esc(m.descriptor().displayName()) + "</bold></#FFD43B>", "<#E9ECEF>" + esc(m.descriptor().description()) + "</#E9ECEF>", 150, "/gc _setup " + m.descriptor().id()));
        }
        // Two-column multi-action dialog with a plain close button.
        platform.openDialog(playerId, new ModDialogSpec.MultiAction("<gradient:#FFB703:#FB8500><bold>✦ GameCraft Lobby</bold></gradient>", body, List.of(), buttons, ModDialogSpec.ButtonSpec.close("<#ADB5BD>Close</#ADB5BD>", 120), 2));
    }

    public void openCountryPickerDialog(UUID playerId, String query, int page, boolean continueToLobby) {
        // Glyphs follow the same rule as elsewhere: enabled in config and the viewer is not on
        // Bedrock.
        boolean bedrock = boards.isBedrockPlayer(playerId);
        boolean useGlyphs = config.flagGlyphsEnabled() && !bedrock;
        String currentCode = database.getCachedProfile(playerId, platform.playerName(playerId)).countryCode();
        String safeQuery = query == null ? "" : query.trim();
        List<Map.Entry<String, String>> entries;
        // With no query, page 0 is the popular list and later pages walk the full catalog; with a
        // query, the search results are paged from page 0.
        if (safeQuery.isEmpty()) {
            entries = page == 0
                    ? CountryCatalog.POPULAR_CODES.stream().map(c -> Map.entry(c, CountryCatalog.displayName(c))).toList()
                    : CountryCatalog.search("");
        } else {
            entries = CountryCatalog.search(safeQuery);
        }

        int pageSize = 25;
        // The full catalog starts at page 1, so its offset is (page - 1) * 25: page 1 shows
        // entries 0-24, page 2 shows 25-49; search pages use page * 25.
        int offset = safeQuery.isEmpty() && page > 0 ? (page - 1) * pageSize : page * pageSize;
        // An offset past the end goes back to 0, so a stale page number shows the first page
        // rather than an empty one.
        if (offset >= entries.size()) offset = 0;
        List<Map.Entry<String, String>> slice = entries.subList(offset, Math.min(entries.size(), offset + pageSize));

        List<String> body = List.of(
                continueToLobby ? "<gradient:#FFD43B:#FF922B><bold>🌍 Welcome to GameCraft!</bold></gradient>\n<#E9ECEF>Choose your country flag for GameCraft matches, match chat, and leaderboards.\n<gray>(GameCraft-only — never touches outside server chat. Change anytime via /gc flag.)</gray>" : "<#FFD43B>Current flag:</#FFD43B> " + CountryCatalog.flagBadgeMini(currentCode, useGlyphs) + " <white>" + esc(CountryCatalog.displayName(currentCode)) + "</white> <gray>(" + currentCode + ")</gray>"
        );
        List<ModDialogSpec.InputSpec> inputs = List.of(
                new ModDialogSpec.TextInput("query", "<#74C0FC>Search country (e.g. Bangladesh, US, JP)</#74C0FC>", 240, safeQuery)
        );

        // The continue flag is passed as 1 or 0 through every button command, so later steps know
        // whether to go on to the lobby.
        String contFlag = continueToLobby ? "1" : "0";
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        // The search button is a template: the dialog fills $(query) from the text input and
        // always starts at page 0.
        buttons.add(ModDialogSpec.ButtonSpec.commandTemplate("<#74C0FC><bold>🔍 Search</bold></#74C0FC>", "", 120, "/gc _flag_ui " + contFlag + " 0 $(query)"));
        
        if (safeQuery.isEmpty()) {
            // Browse paging cycles: page 0 goes to 1, a page with more entries after it goes to
            // page + 1, and the last page goes back to 0, the popular list.
            int nextPage = page == 0 ? 1 : (offset + pageSize < entries.size() ? page + 1 : 0);
            String label = page == 0 ? "<#63E6BE>Browse All 249 →</#63E6BE>" : (nextPage == 0 ? "<#63E6BE>← Popular Flags</#63E6BE>" : "<#63E6BE>Next Page →</#63E6BE>");
            buttons.add(ModDialogSpec.ButtonSpec.runCommand(label, "", 130, "/gc _flag_ui " + contFlag + " " + nextPage));
        } else {
            buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#63E6BE>↺ Clear Search</#63E6BE>", "", 130, "/gc _flag_ui " + contFlag + " 0"));
        }

        for (Map.Entry<String, String> e : slice) {
            String code = e.getKey();
            String name = e.getValue();
            // Names longer than 16 characters become the first 15 plus an ellipsis, e.g. a
            // 20-character name shows as 16 characters; the full name stays in the tooltip.
            String shortName = name.length() > 16 ? name.substring(0, 15) + "…" : name;
            buttons.add(ModDialogSpec.ButtonSpec.runCommand(
                    CountryCatalog.flagBadgeMini(code, useGlyphs) + " <white>" + esc(shortName) + "</white>",
                    "<#FFD43B>" + esc(name) + "</#FFD43B> <gray>(" + code + ")</gray>",
                    130,
                    "/gc _flag_set " + contFlag + " " + code
            ));
        }

        // On the first-play path the exit button sets the EARTH flag and continues to the lobby;
        // otherwise it only returns to the lobby.
        ModDialogSpec.ButtonSpec exit = continueToLobby ? ModDialogSpec.ButtonSpec.runCommand("<gray>Use Global Earth Flag</gray>", "", 150, "/gc _flag_set 1 EARTH") : ModDialogSpec.ButtonSpec.runCommand("<gray>← Lobby</gray>", "", 120, "/gc _lobby");
        platform.openDialog(playerId, new ModDialogSpec.MultiAction("<gradient:#FFB703:#FB8500><bold>🏳 Select Country Flag</bold></gradient>", body, inputs, buttons, exit, 2));
    }

    public void openLeaderboardDialog(UUID playerId, String gameIdRaw, String sortRaw, int page) {
        if (!hasPermission(playerId, "gamecraft.leaderboard", true)) {
            tell(playerId, "<#FF6B6B>You do not have permission to view GameCraft leaderboards.</#FF6B6B>");
            return;
        }
        // A blank game id means overall; other ids are lower-cased, and the sort text is parsed by
        // LeaderboardSort.
        String gameId = gameIdRaw == null || gameIdRaw.isBlank() ? "overall" : gameIdRaw.toLowerCase(java.util.Locale.ROOT);
        ProfileStatsStore.LeaderboardSort sort = ProfileStatsStore.LeaderboardSort.parse(sortRaw);
        // Negative pages are clamped to 0; each page holds 10 rows.
        int safePage = Math.max(0, page);
        int pageSize = 10;
        boolean bedrock = boards.isBedrockPlayer(playerId);
        boolean useGlyphs = config.flagGlyphsEnabled() && !bedrock;

        // Loads one page with limit 10 and offset page * 10, e.g. page 2 skips 20 rows; the dialog
        // is built on the main thread after the load.
        database.loadLeaderboard(gameId, sort, pageSize, safePage * pageSize).thenAccept(entries -> platform.runMainThread(() -> {
            if (!platform.isOnline(playerId)) return;
            List<String> body = new ArrayList<>();
            body.add("<gradient:#FFD43B:#FF922B><bold>🏆 " + esc(pretty(gameId)) + " Leaderboard</bold></gradient> <dark_gray>•</dark_gray> <#74C0FC>" + sort.name() + "</#74C0FC> <dark_gray>(Page " + (safePage + 1) + ")</dark_gray>");
            if (entries.isEmpty()) {
                body.add("<#ADB5BD>No matches recorded for <white>" + esc(pretty(gameId)) + "</white> yet!</#ADB5BD>");
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < entries.size(); i++) {
                    ProfileStatsStore.PlayerGameStats row = entries.get(i);
                    // Rank counts across pages, e.g. the first row of page 2 is rank 21, so medals
                    // appear only on page 0.
                    int rank = safePage * pageSize + i + 1;
                    String medal = switch (rank) {
                        case 1 -> "<#FFD43B><bold>🥇 #1</bold></#FFD43B>";
                        case 2 -> "<#DEE2E6><bold>🥈 #2</bold></#DEE2E6>";
                        case 3 -> "<#E8590C><bold>🥉 #3</bold></#E8590C>";
                        default -> "<gray>#" + rank + "</gray>";
                    };
                    // The flag badge is left out entirely when flags are disabled.
                    String badge = config.flagsEnabled() ? CountryCatalog.flagBadgeMini(row.countryCode(), useGlyphs) + " " : "";
                    // The viewer's own row is shown in bold green so they can find themselves.
                    String nameWrap = row.playerId().equals(playerId) ? "<#51CF66><bold>" : "<white>";
                    String nameEnd = row.playerId().equals(playerId) ? "</bold></#51CF66>" : "</white>";
                    sb.append(medal).append(' ').append(badge).append(nameWrap).append(esc(row.playerName())).append(nameEnd)
                            .append(" <dark_gray>—</dark_gray> <#FFD43B>").append(row.eloRating()).append(" ELO</#FFD43B> ")
                            .append("<#51CF66>").append(row.wins()).append("W</#51CF66>-<#FF6B6B>").append(row.losses()).append("L</#FF6B6B>-<#74C0FC>").append(row.draws()).append("D</#74C0FC>");
                    // A streak marker is added only for a best streak of 2 or more.
                    if (row.bestStreak() >= 2) {
                        sb.append(" <#FF922B>🔥").append(row.bestStreak()).append("</#FF922B>");
                    }
                    if (i + 1 < entries.size()) sb.append('\n');
                }
                body.add(sb.toString());
            }

            List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
            // Each sort button keeps the current game and resets to page 0.
            for (ProfileStatsStore.LeaderboardSort s : ProfileStatsStore.LeaderboardSort.values()) {
                boolean active = s == sort;
                buttons.add(ModDialogSpec.ButtonSpec.runCommand((active ? "<#FFD43B><bold>● " : "<#74C0FC>") + s.name() + (active ? "</bold></#FFD43B>" : "</#74C0FC>"), "", 84, "/gc _lb " + gameId + " " + s.name().toLowerCase(java.util.Locale.ROOT) + " 0"));
            }
            // Each game tab keeps the current sort and resets to page 0; the active tab is marked.
            for (String g : LEADERBOARD_GAMES) {
                boolean active = g.equalsIgnoreCase(gameId);
                buttons.add(ModDialogSpec.ButtonSpec.runCommand((active ? "<#51CF66><bold>✦ " : "<white>") + pretty(g) + (active ? "</bold></#51CF66>" : "</white>"), "", 108, "/gc _lb " + g + " " + sort.name().toLowerCase(java.util.Locale.ROOT) + " 0"));
            }
            if (safePage > 0) buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#74C0FC>← Prev</#74C0FC>", "", 108, "/gc _lb " + gameId + " " + sort.name().toLowerCase(java.util.Locale.ROOT) + " " + (safePage - 1)));
            // Next appears whenever this page is full, so it is also shown when exactly 10 rows
            // were left.
            if (entries.size() >= pageSize) buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#74C0FC>Next →</#74C0FC>", "", 108, "/gc _lb " + gameId + " " + sort.name().toLowerCase(java.util.Locale.ROOT) + " " + (safePage + 1)));
            // The leaderboard uses three columns, and its exit button returns to the lobby.
            platform.openDialog(playerId, new ModDialogSpec.MultiAction("<gradient:#FFD43B:#FF922B><bold>🏆 GameCraft Leaderboards</bold></gradient>", body, List.of(), buttons, ModDialogSpec.ButtonSpec.runCommand("<#ADB5BD>← Lobby</#ADB5BD>", "", 120, "/gc _lobby"), 3));
        }));
    }

    public void openProfileStatsDialog(UUID viewerId, UUID targetId, String targetName) {
        openProfileStatsDialog(viewerId, targetId, targetName, null);
    }

    public void openProfileStatsDialog(UUID viewerId, UUID targetId, String targetName, ProfileStatsStore.PlayerProfile knownProfile) {
        // Glyph use depends on the viewer's client, not the target's.
        boolean bedrock = boards.isBedrockPlayer(viewerId);
        boolean useGlyphs = config.flagGlyphsEnabled() && !bedrock;
        database.loadAllPlayerStats(targetId).thenAccept(list -> platform.runMainThread(() -> {
            if (!platform.isOnline(viewerId)) return;
            // A profile passed in by cmdStats for an offline player wins; otherwise the cached
            // profile for the target is used.
            ProfileStatsStore.PlayerProfile prof = knownProfile != null ? knownProfile : database.getCachedProfile(targetId, targetName);
            String badge = config.flagsEnabled() ? CountryCatalog.flagBadgeMini(prof.countryCode(), useGlyphs) + " " : "";
            List<String> body = new ArrayList<>();
            body.add(badge + "<gradient:#FFD43B:#FF922B><bold>" + esc(targetName) + "</bold></gradient>\n<#ADB5BD>Country:</#ADB5BD> <white>" + esc(CountryCatalog.displayName(prof.countryCode())) + "</white> <gray>(" + prof.countryCode() + ")</gray>\n<#ADB5BD>Render Mode:</#ADB5BD> <#63E6BE>" + prof.renderMode().label() + "</#63E6BE>");
            if (list.isEmpty()) {
                body.add("<gray>No games finished yet.</gray>");
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < list.size(); i++) {
                    ProfileStatsStore.PlayerGameStats s = list.get(i);
                    sb.append("<#63E6BE>◆ <bold>").append(pretty(s.gameId())).append("</bold></#63E6BE> ")
                            .append("<#FFD43B>").append(s.eloRating()).append(" ELO</#FFD43B> ")
                            .append("<#51CF66>").append(s.wins()).append("W</#51CF66>-<#FF6B6B>").append(s.losses()).append("L</#FF6B6B>-<#74C0FC>").append(s.draws()).append("D</#74C0FC> <gray>(🔥").append(s.bestStreak()).append(")</gray>");
                    if (i + 1 < list.size()) sb.append('\n');
                }
                body.add(sb.toString());
            }

            List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
            // The flag and view buttons appear only when players view their own profile and have
            // the matching permission.
            if (viewerId.equals(targetId) && config.flagsEnabled() && hasPermission(viewerId, "gamecraft.flag.change", true)) {
                buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#FFD43B>🏳 Change Country Flag</#FFD43B>", "", 160, "/gc flag"));
            }
            if (viewerId.equals(targetId) && boards.isClientModReady(viewerId) && hasPermission(viewerId, "gamecraft.mode.switch", true)) {
                boolean is2D = boards.uses2DMode(viewerId);
                if (is2D || config.enable2DMode()) {
                    buttons.add(ModDialogSpec.ButtonSpec.runCommand(is2D ? "<#74C0FC>🎲 Switch to 3D</#74C0FC>" : "<#74C0FC>🗺 Switch to 2D</#74C0FC>", "", 160, is2D ? "/gc mode 3d" : "/gc mode 2d"));
                }
            }
            ModDialogSpec.ButtonSpec back = ModDialogSpec.ButtonSpec.runCommand("<#ADB5BD>← Lobby</#ADB5BD>", "", 120, "/gc _lobby");
            // With no buttons a notice dialog is used; otherwise a two-column multi-action dialog
            // with the same body.
            if (buttons.isEmpty()) {
                platform.openDialog(viewerId, new ModDialogSpec.Notice("<gradient:#FFB703:#FB8500><bold>✦ Player Profile & Stats</bold></gradient>", body, List.of(), back));
            } else {
                platform.openDialog(viewerId, new ModDialogSpec.MultiAction("<gradient:#FFB703:#FB8500><bold>✦ Player Profile & Stats</bold></gradient>", body, List.of(), buttons, back, 2));
            }
        }));
    }

    public void openClientModDialog(UUID playerId) {
        List<String> body = List.of(
                "<gradient:#74C0FC:#63E6BE><bold>🎲 Upgrade to 3D Tabletops!</bold></gradient>\n<#E9ECEF>Vanilla Java clients can play all 8 games in 2D right away. Install the optional Fabric or NeoForge GameCraft mod to unlock full animated 3D tables, pieces, cards & toasts — and switch freely between 2D and 3D!</#E9ECEF>"
        );
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        // Download buttons come only from the cached manifest's client-mod entries with a
        // non-blank URL; without a manifest only the notice is shown.
        ManifestData data = manifestService.cached().orElse(null);
        if (data != null) {
            for (ManifestData.ClientModEntry cm : data.clientMods()) {
                if (cm.url() != null && !cm.url().isBlank()) {
                    buttons.add(ModDialogSpec.ButtonSpec.openUrl("<#FFD43B>" + pretty(cm.loader()) + " " + esc(cm.mcVersion()) + "</#FFD43B>", "<gray>Download v" + esc(cm.version()) + "</gray>", 135, cm.url()));
                }
            }
        }
        ModDialogSpec.ButtonSpec close = ModDialogSpec.ButtonSpec.close("<#ADB5BD>Close</#ADB5BD>", 120);
        if (buttons.isEmpty()) {
            platform.openDialog(playerId, new ModDialogSpec.Notice("<gradient:#74C0FC:#63E6BE><bold>✦ GameCraft 3D Client Mods</bold></gradient>", body, List.of(), close));
        } else {
            platform.openDialog(playerId, new ModDialogSpec.MultiAction("<gradient:#74C0FC:#63E6BE><bold>✦ GameCraft 3D Client Mods</bold></gradient>", body, List.of(), buttons, close, 2));
        }
    }

    public void openGameSetupDialog(UUID playerId, String gameId) {
        // The module is looked up by the given id, and its descriptor id is used for permissions
        // and commands from here on.
        GameModule module = modules.getModule(gameId).orElse(null);
        if (module == null) { tell(playerId, "<#FF6B6B>Game not found.</#FF6B6B>"); return; }
        String id = module.descriptor().id();
        // The per-game node defaults to the wildcard node, which itself defaults to true, e.g.
        // denying gamecraft.play.* blocks every game unless a game's own node is granted.
        if (!hasPermission(playerId, "gamecraft.play." + id, hasPermission(playerId, "gamecraft.play.*", true))) {
            tell(playerId, "<#FF6B6B>You do not have permission to play " + esc(module.descriptor().displayName()) + ".</#FF6B6B>");
            return;
        }
        // Legacy clients get clickable launch lines whose arguments follow the same order as the
        // template below: id, mode, difficulty, seats, seat, teams.
        if (boards.usesLegacyChatFallback(playerId)) {
            tell(playerId, "<gold><bold>✦ " + esc(module.descriptor().displayName()) + "</bold></gold> <gray>— Click a mode:</gray>");
            if (module.minPlayers() <= 1) platform.sendClickableChat(playerId, "  ", "<#51CF66>[▶ Solo]</#51CF66>", "/gc _launch " + id + " solo medium 1 0 false", "<gray>Play solo</gray>");
            // Computer and room launches ask for max(2, minPlayers) seats, e.g. a 2-4 player game
            // launches with 2.
            if (module.supportsComputer()) platform.sendClickableChat(playerId, "  ", "<#FFD43B>[vs CPU Medium]</#FFD43B>", "/gc _launch " + id + " computer medium " + Math.max(2, module.minPlayers()) + " 0 false", "<gray>Play vs computer</gray>");
            if (module.maxPlayers() >= 2) platform.sendClickableChat(playerId, "  ", "<#63E6BE>[★ Host Room]</#63E6BE>", "/gc _launch " + id + " room medium " + Math.max(2, module.minPlayers()) + " 0 false", "<gray>Host multiplayer room</gray>");
            return;
        }

        List<ModDialogSpec.InputSpec> inputs = new ArrayList<>();
        List<ModDialogSpec.OptionEntry> modeEntries = new ArrayList<>();
        // Each mode entry is the default only when it is added first, so the first available mode
        // is preselected.
        if (module.minPlayers() <= 1) modeEntries.add(new ModDialogSpec.OptionEntry("solo", "<#51CF66>Solo</#51CF66>", modeEntries.isEmpty()));
        if (module.supportsComputer()) modeEntries.add(new ModDialogSpec.OptionEntry("computer", "<#E599F7>vs Computer</#E599F7>", modeEntries.isEmpty()));
        if (module.maxPlayers() >= 2) modeEntries.add(new ModDialogSpec.OptionEntry("room", "<#63E6BE>Multiplayer Room</#63E6BE>", modeEntries.isEmpty()));
        // The first mode is also what the launch command uses when no mode input is shown.
        String defaultMode = modeEntries.get(0).id();
        // A mode selector is shown only when more than one mode is available.
        boolean hasModeInput = modeEntries.size() > 1;
        if (hasModeInput) inputs.add(new ModDialogSpec.SingleOption("mode", "<#FFD43B>Mode</#FFD43B>", 220, modeEntries));

        // A seats slider appears only when the player count can vary, ranging from minPlayers to
        // maxPlayers.
        boolean hasSeatsInput = module.maxPlayers() > module.minPlayers();
        // Default seats are max(2, minPlayers) capped at maxPlayers, e.g. min 1 and max 1 gives 1,
        // and min 2 and max 4 gives 2.
        int defaultSeats = Math.min(module.maxPlayers(), Math.max(2, module.minPlayers()));
        if (hasSeatsInput) inputs.add(new ModDialogSpec.NumberRange("seats", "<#FFD43B>Total Seats</#FFD43B>", 220, module.minPlayers(), module.maxPlayers(), 1f, defaultSeats));

        // A module with no listed difficulties is treated as offering only medium.
        List<String> diffs = module.supportedDifficulties().isEmpty() ? List.of("medium") : module.supportedDifficulties();
        // medium is preferred as the default; otherwise the module's first difficulty is used.
        String defaultDiff = diffs.contains("medium") ? "medium" : diffs.get(0);
        boolean hasDiffInput = diffs.size() > 1;
        if (hasDiffInput) {
            List<ModDialogSpec.OptionEntry> diffEntries = diffs.stream().map(d -> new ModDialogSpec.OptionEntry(d, "<#74C0FC>" + pretty(d) + "</#74C0FC>", d.equalsIgnoreCase(defaultDiff))).toList();
            inputs.add(new ModDialogSpec.SingleOption("difficulty", "<#74C0FC>Difficulty</#74C0FC>", 220, diffEntries));
        }

        // Dynamic Colors / Team seats
        boolean hasSeatColor = id.equals("chess") || id.equals("checkers") || id.equals("ludo") || id.equals("chinese-checkers") || id.equals("monopoly");
        // Side or colour choice is offered only for these games; the values are seat indices as
        // text, parsed again by launchGame.
        if (hasSeatColor) {
            List<ModDialogSpec.OptionEntry> colors = new ArrayList<>();
            // Random is preselected and is resolved to a seat index inside launchGame.
            colors.add(new ModDialogSpec.OptionEntry("random", "<#E599F7>🎲 Random</#E599F7>", true));
            switch (id) {
                case "chess" -> {
                    colors.add(new ModDialogSpec.OptionEntry("0", "<white>♔ White</white>", false));
                    colors.add(new ModDialogSpec.OptionEntry("1", "<gray>♚ Black</gray>", false));
                }
                case "checkers" -> {
                    colors.add(new ModDialogSpec.OptionEntry("0", "<#FF6B6B>● Red</#FF6B6B>", false));
                    colors.add(new ModDialogSpec.OptionEntry("1", "<gray>● Black</gray>", false));
                }
                case "ludo" -> {
                    colors.add(new ModDialogSpec.OptionEntry("0", "<#FF6B6B>● Red</#FF6B6B>", false));
                    colors.add(new ModDialogSpec.OptionEntry("1", "<#FFD43B>● Yellow</#FFD43B>", false));
                    colors.add(new ModDialogSpec.OptionEntry("2", "<#4DABF7>● Blue</#4DABF7>", false));
                    colors.add(new ModDialogSpec.OptionEntry("3", "<#51CF66>● Green</#51CF66>", false));
                }
                case "chinese-checkers" -> {
                    colors.add(new ModDialogSpec.OptionEntry("0", "<#FF6B6B>★ Red</#FF6B6B>", false));
                    colors.add(new ModDialogSpec.OptionEntry("1", "<#FFD43B>★ Yellow</#FFD43B>", false));
                    colors.add(new ModDialogSpec.OptionEntry("2", "<#4DABF7>★ Blue</#4DABF7>", false));
                    colors.add(new ModDialogSpec.OptionEntry("3", "<#51CF66>★ Green</#51CF66>", false));
                    colors.add(new ModDialogSpec.OptionEntry("4", "<#CC5DE8>★ Purple</#CC5DE8>", false));
                    colors.add(new ModDialogSpec.OptionEntry("5", "<#FF922B>★ Orange</#FF922B>", false));
                }
                case "monopoly" -> {
                    colors.add(new ModDialogSpec.OptionEntry("0", "<#FF6B6B>🎩 Red</#FF6B6B>", false));
                    colors.add(new ModDialogSpec.OptionEntry("1", "<#4DABF7>🎩 Blue</#4DABF7>", false));
                    colors.add(new ModDialogSpec.OptionEntry("2", "<#FFD43B>🎩 Yellow</#FFD43B>", false));
                    colors.add(new ModDialogSpec.OptionEntry("3", "<#51CF66>🎩 Green</#51CF66>", false));
                    colors.add(new ModDialogSpec.OptionEntry("4", "<white>🎩 White</white>", false));
                    colors.add(new ModDialogSpec.OptionEntry("5", "<#CC5DE8>🎩 Purple</#CC5DE8>", false));
                }
            }
            inputs.add(new ModDialogSpec.SingleOption("seat", "<#FFD43B>Your Side / Color</#FFD43B>", 220, colors));
        }

        // The 2 vs 2 toggle is offered only for ludo, and launchGame applies it only with 4 seats.
        boolean hasTeams = id.equals("ludo");
        if (hasTeams) inputs.add(new ModDialogSpec.BoolToggle("teams", "<#FFD43B>2 vs 2 Team Mode (4 seats)</#FFD43B>", false, "true", "false"));

        // Preset timer dropdown (custom clock is handled in the room-owner screen via free-form text)
        List<MatchTimerConfig.Preset> timerPresets = MatchTimerConfig.presetsForGame(id);
        // The first timer preset for the game is preselected and highlighted.
        List<ModDialogSpec.OptionEntry> timerEntries = new ArrayList<>();
        for (int ti = 0; ti < timerPresets.size(); ti++) {
            MatchTimerConfig.Preset p = timerPresets.get(ti);
            timerEntries.add(new ModDialogSpec.OptionEntry(p.id(),
                    (ti == 0 ? "<#51CF66>" : "<#FFD43B>") + esc(p.label()) + (ti == 0 ? "</#51CF66>" : "</#FFD43B>"),
                    ti == 0));
        }
        inputs.add(new ModDialogSpec.SingleOption("timer", "<#FFD43B>⏱ Timer / Clock</#FFD43B>", 220, timerEntries));

        // Time-out choice dropdown — only shown when the game supports more than one behaviour
        List<MatchTimerConfig.TimeoutBehavior> timeoutBehaviors = MatchTimerConfig.supportedTimeoutBehaviors(id);
        // The game's default timeout behaviour is preselected, or used directly when there is no
        // choice to show.
        MatchTimerConfig.TimeoutBehavior defaultBehavior = MatchTimerConfig.defaultTimeoutBehavior(id);
        boolean hasTimeoutInput = timeoutBehaviors.size() > 1;
        if (hasTimeoutInput) {
            List<ModDialogSpec.OptionEntry> behaviorEntries = timeoutBehaviors.stream()
                    .map(b -> new ModDialogSpec.OptionEntry(b.id(),
                            "<#74C0FC>" + esc(MatchTimerConfig.timeoutBehaviorLabel(id, b)) + "</#74C0FC>",
                            b == defaultBehavior))
                    .toList();
            inputs.add(new ModDialogSpec.SingleOption("timeout", "<#FF6B6B>On Time Out</#FF6B6B>", 220, behaviorEntries));
        }

        // Fixed values replace inputs that are not shown. Example for a game with modes computer
        // and room, equal min and max of 2, several difficulties and a seat choice: /gc _launch
        // chess $(mode) $(difficulty) 2 $(seat) false $(timer) plus the timeout value.
        String template = "/gc _launch " + id + " " + (hasModeInput ? "$(mode)" : defaultMode) + " " + (hasDiffInput ? "$(difficulty)" : defaultDiff) + " " + (hasSeatsInput ? "$(seats)" : defaultSeats) + " " + (hasSeatColor ? "$(seat)" : "0") + " " + (hasTeams ? "$(teams)" : "false") + " $(timer) " + (hasTimeoutInput ? "$(timeout)" : defaultBehavior.id());
        // A plain command is used only when there are no inputs; otherwise the button fills the
        // template from the dialog.
        ModDialogSpec.ButtonSpec confirm = inputs.isEmpty() ? ModDialogSpec.ButtonSpec.runCommand("<#51CF66>▶ Play / Create Room</#51CF66>", "", 150, template) : ModDialogSpec.ButtonSpec.commandTemplate("<#51CF66>▶ Play / Create Room</#51CF66>", "", 150, template);
        ModDialogSpec.ButtonSpec back = ModDialogSpec.ButtonSpec.runCommand("<#ADB5BD>← Back</#ADB5BD>", "", 120, "/gc _lobby");

        // The setup dialog is a confirmation: confirm launches, back returns to the lobby.
        platform.openDialog(playerId, new ModDialogSpec.Confirmation("<gradient:#FFB703:#FB8500><bold>✦ " + esc(module.descriptor().displayName()) + " Setup</bold></gradient>", List.of("<#E9ECEF>" + esc(module.descriptor().description()) + "</#E9ECEF>"), inputs, confirm, back));
    }

    public void launchGame(UUID playerId, String gameId, String modeRaw, String difficultyRaw, String seatsRaw, String seatRaw, boolean teamMode) {
        // Callers without timer arguments get unlimited and an empty timeout text.
        launchGame(playerId, gameId, modeRaw, difficultyRaw, seatsRaw, seatRaw, teamMode, "unlimited", "");
    }

    public void launchGame(UUID playerId, String gameId, String modeRaw, String difficultyRaw, String seatsRaw, String seatRaw, boolean teamMode,
                           String timerRaw, String timeoutRaw) {
        // The same gates as the lobby run again here, since the launch command does not have to
        // come from the lobby.
        if (!hasPermission(playerId, "gamecraft.use", true)) {
            tell(playerId, "<#FF6B6B>You do not have permission to use GameCraft.</#FF6B6B>");
            return;
        }
        if (boards.isLegacyBlocked(playerId)) { tell(playerId, "<#FF6B6B>Please join on Minecraft 1.21.6+ to play GameCraft on this server.</#FF6B6B>"); return; }
        GameModule module = modules.getModule(gameId).orElse(null);
        if (module == null) { tell(playerId, "<#FF6B6B>Game not found: " + esc(gameId) + "</#FF6B6B>"); return; }
        String id = module.descriptor().id();
        if (!hasPermission(playerId, "gamecraft.play." + id, hasPermission(playerId, "gamecraft.play.*", true))) {
            tell(playerId, "<#FF6B6B>You do not have permission to play " + esc(module.descriptor().displayName()) + ".</#FF6B6B>");
            return;
        }
        ModPlatform.PlayerPos pos = platform.playerPosition(playerId);
        if (pos != null && !config.isWorldAllowed(pos.worldKey()) && !hasPermission(playerId, "gamecraft.bypass.world", isAdmin(playerId))) {
            tell(playerId, "<#FF6B6B>GameCraft matches are disabled in dimension " + esc(pos.worldKey()) + ".</#FF6B6B>");
            return;
        }

        // A null mode means computer; room, multiplayer and pvp are aliases, as are computer, ai
        // and cpu.
        String mode = modeRaw == null ? "computer" : modeRaw.trim().toLowerCase(java.util.Locale.ROOT);
        boolean isSolo = mode.equals("solo");
        boolean isRoom = mode.equals("room") || mode.equals("multiplayer") || mode.equals("pvp");
        boolean computer = mode.equals("computer") || mode.equals("ai") || mode.equals("cpu");
        if (!isSolo && !isRoom && !computer) { tell(playerId, "<#FFD43B>Unknown mode '" + esc(modeRaw) + "'. Use solo, computer, or room.</#FFD43B>"); return; }

        // Solo is refused for games needing more than one player.
        if (isSolo && module.minPlayers() > 1) {
            tell(playerId, "<#FF6B6B>" + esc(module.descriptor().displayName()) + " requires at least " + module.minPlayers() + " players. Use computer or room mode.</#FF6B6B>");
            return;
        }
        if (computer && !module.supportsComputer()) {
            tell(playerId, "<#FF6B6B>" + esc(module.descriptor().displayName()) + " does not have a computer opponent.</#FF6B6B>");
            return;
        }

        // Difficulty is lower-cased but not checked against the module's list here.
        String difficulty = difficultyRaw == null ? "medium" : difficultyRaw.toLowerCase(java.util.Locale.ROOT);
        // Seats are rounded and clamped: solo is always 1, otherwise the range is max(2,
        // minPlayers) to maxPlayers, e.g. 7 for a 2-4 game becomes 4 and 3.6 becomes 4.
        int seats = parseRoundedInt(seatsRaw, Math.max(2, module.minPlayers()));
        if (isSolo) {
            seats = 1;
        } else {
            seats = Math.max(Math.max(2, module.minPlayers()), Math.min(module.maxPlayers(), seats));
        }

        int hostSeat = 0;
        if ("random".equalsIgnoreCase(seatRaw)) {
            // Random picks an index from 0 to seats - 1; max(1, seats) keeps the bound positive.
            hostSeat = java.util.concurrent.ThreadLocalRandom.current().nextInt(Math.max(1, seats));
        } else {
            // A given seat is clamped to the seat range, e.g. 5 with 4 seats becomes 3, and text
            // that cannot be parsed becomes 0.
            hostSeat = Math.max(0, Math.min(seats - 1, parseRoundedInt(seatRaw, 0)));
        }
        // Team mode needs ludo and exactly 4 seats; any other case drops the toggle silently.
        boolean teams = teamMode && module.descriptor().id().equals("ludo") && seats == 4;
        MatchTimerConfig timerConfig;
        try {
            // A timer spec that fails to parse falls back to an unlimited timer instead of
            // refusing the launch.
            timerConfig = MatchTimerConfig.parseSpec(id, timerRaw, MatchTimerConfig.TimeoutBehavior.parse(timeoutRaw));
        } catch (IllegalArgumentException ex) {
            timerConfig = MatchTimerConfig.unlimited();
        }

        // Room mode only creates the room and opens its dialog; the match starts later from the
        // room, and refusals are shown as plain messages.
        if (isRoom) {
            try {
                rooms.create(playerId, module, seats, difficulty, teams, hostSeat, timerConfig);
                openRoomDialog(playerId);
            } catch (IllegalArgumentException | IllegalStateException ex) {
                tell(playerId, ex.getMessage());
            }
            return;
        }

        Map<String, String> props = new HashMap<>();
        // The host's seat is passed on only against the computer; team mode and the timer go in as
        // session properties.
        if (computer) props.put("human-seat-order", Integer.toString(hostSeat));
        if (teams) props.put("team-mode", "true");
        props.putAll(timerConfig.toProperties());
        ModFurnitureManager.GameTablePlacement table;
        try {
            // A table is found or placed before the session exists; failure stops the launch with
            // the message.
            table = furniture.findOrPlaceGameTableForMatch(module.descriptor().id(), playerId);
        } catch (RuntimeException ex) {
            tell(playerId, "<#FF6B6B>" + esc(ex.getMessage()) + "</#FF6B6B>");
            return;
        }
        try {
            // The session starts with the single host player, the table's origin and the computed
            // seats and properties.
            GameSession session = sessions.createSession(module.descriptor().id(), List.of(playerId), difficulty, table.origin(), computer, seats, props);
            // A temporary table is registered with the session by its furniture id.
            if (table.temporary()) sessions.attachTemporaryFurniture(session.sessionId(), table.furnitureId());
            session.broadcastMessage("<#63E6BE>✦ Press <bold><#FFD43B>TAB</#FFD43B></bold> anytime to see every player, computer bot, and live standings!</#63E6BE>");
        } catch (RuntimeException ex) {
            // If session creation fails, a temporary table placed for it is removed so it is not
            // left in the world.
            if (table.temporary()) furniture.remove(table.furnitureId());
            tell(playerId, "<#FF6B6B>" + esc(ex.getMessage()) + "</#FF6B6B>");
        }
    }

    public void openInvitationsDialog(UUID playerId) {
        // An empty list gets a notice dialog with only the back button.
        List<ModRoomManager.InviteView> invites = rooms.pendingInvites(playerId);
        ModDialogSpec.ButtonSpec back = ModDialogSpec.ButtonSpec.runCommand("<#ADB5BD>← Lobby</#ADB5BD>", "", 120, "/gc _lobby");
        if (invites.isEmpty()) {
            platform.openDialog(playerId, new ModDialogSpec.Notice("<gradient:#FFB703:#FB8500><bold>✦ Invitations</bold></gradient>", List.of("<#ADB5BD>You have no pending room invitations.</#ADB5BD>"), List.of(), back));
            return;
        }
        // Each invite button joins through /gc accept with the host's name, showing how many seats
        // are filled.
        List<ModDialogSpec.ButtonSpec> buttons = invites.stream()
                .map(inv -> ModDialogSpec.ButtonSpec.runCommand("<#51CF66>✓ Join " + esc(inv.hostName()) + "'s " + esc(pretty(inv.gameId())) + " (" + inv.joined() + "/" + inv.capacity() + ")</#51CF66>", "", 220, "/gc accept " + inv.hostName()))
                .toList();
        platform.openDialog(playerId, new ModDialogSpec.MultiAction("<gradient:#FFB703:#FB8500><bold>✦ Invitations</bold></gradient>", List.of("<#ADB5BD>Click an invitation to join the room:</#ADB5BD>"), List.of(), buttons, back, 1));
    }

    public void openRoomDialog(UUID playerId) {
        // Players without a room get a notice pointing them to the setup flow.
        ModRoomManager.RoomView room = rooms.roomView(playerId);
        ModDialogSpec.ButtonSpec back = ModDialogSpec.ButtonSpec.runCommand("<#ADB5BD>← Lobby</#ADB5BD>", "", 120, "/gc _lobby");
        if (room == null) {
            platform.openDialog(playerId, new ModDialogSpec.Notice("<gradient:#FFB703:#FB8500><bold>✦ Multiplayer Room</bold></gradient>", List.of("<#ADB5BD>You aren't in a room yet. Choose a game in /gc play and select Multiplayer Room.</#ADB5BD>"), List.of(), back));
            return;
        }
        List<String> body = List.of(
                "<#63E6BE><bold>" + esc(pretty(room.gameId())) + "</bold></#63E6BE> <dark_gray>•</dark_gray> <#FFD43B>" + room.joined() + "/" + room.capacity() + " seats</#FFD43B>" + (room.teamMode() ? " <dark_gray>•</dark_gray> <#E599F7>2v2</#E599F7>" : ""),
                "<#ADB5BD>Players:</#ADB5BD> <#E9ECEF>" + esc(String.join(", ", room.memberNames())) + "</#E9ECEF>",
                "<#ADB5BD>Timer:</#ADB5BD> <#FFD43B>⏱ " + esc(room.timerConfig().summaryLabel(room.gameId())) + "</#FFD43B>"
        );
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        // The host sees invite, timer, start and cancel; other members only see leave.
        if (room.host()) {
            buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#51CF66>✉ Invite Online Players</#51CF66>", "", 200, "/gc _invite_ui"));
            buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#FFD43B>⏱ Configure Timer (" + esc(room.timerConfig().compactRuleLabel()) + ")</#FFD43B>", "<#ADB5BD>Choose Unlimited, presets, custom time/increment, or timeout behavior</#ADB5BD>", 200, "/gc _room_timer_ui"));
            buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#FFD43B>▶ Start Multiplayer Match</#FFD43B>", "", 200, "/gc start"));
            buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#FF6B6B>✕ Cancel Room</#FF6B6B>", "", 200, "/gc cancel"));
        } else {
            buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#FF6B6B>✕ Leave Room</#FF6B6B>", "", 200, "/gc _leave"));
        }
        platform.openDialog(playerId, new ModDialogSpec.MultiAction("<gradient:#FFB703:#FB8500><bold>✦ Multiplayer Room</bold></gradient>", body, List.of(), buttons, back, 1));
    }

    // ── Timer / Clock System (chess-clock, move timer, elimination draws) ──
    /**
     * /gc timer [spec] [timeoutBehavior]
     * <ul>
     *   <li>{@code /gc timer} → status / choice UI</li>
     *   <li>{@code /gc timer unlimited} → no clock</li>
     *   <li>{@code /gc timer <preset>} → e.g. {@code 5+3}, {@code 30s}, {@code 3+2}</li>
     * </ul>
     */
    public void cmdTimer(UUID playerId, String specRaw, String behaviorRaw) {
        // Needs the use permission for both reading and changing the timer.
        if (!hasPermission(playerId, "gamecraft.use", true)) {
            tell(playerId, "<#FF6B6B>You do not have permission to use GameCraft.</#FF6B6B>");
            return;
        }
        ModRoomManager.RoomView room = rooms.roomView(playerId);
        // With no spec: the host gets the timer dialog (or chat text on legacy clients), members
        // see the room timer, players in a match see its timer, and everyone else gets usage help.
        if (specRaw == null || specRaw.isBlank()) {
            // Show status / interactive UI
            if (room != null && room.host()) {
                if (boards.usesLegacyChatFallback(playerId)) {
                    tell(playerId, "<#FFD43B>⏱ Room Timer:</#FFD43B> <white>" + esc(room.timerConfig().summaryLabel(room.gameId())) + "</white>");
                    tell(playerId, "<gray>Use /gc timer unlimited, /gc timer 5+3, /gc timer 30s draw-card, or /gc timer 20s eliminate.</gray>");
                } else {
                    openRoomTimerDialog(playerId);
                }
            } else if (room != null) {
                tell(playerId, "<#FFD43B>⏱ Room Timer:</#FFD43B> <white>" + esc(room.timerConfig().summaryLabel(room.gameId())) + "</white> <gray>(Only the host can change it.)</gray>");
            } else {
                GameSession active = sessions.getPlayerSession(playerId).orElse(null);
                if (active != null) {
                    // An active match's timer is rebuilt from its session properties and module
                    // id.
                    MatchTimerConfig cfg = MatchTimerConfig.fromProperties(active.properties(), active.moduleId());
                    tell(playerId, "<#FFD43B>⏱ Active Match Timer:</#FFD43B> <white>" + esc(cfg.summaryLabel(active.moduleId())) + "</white>");
                } else {
                    tell(playerId, "<#FFD43B>⏱ Timer Usage:</#FFD43B> <gray>Host a room first (/gc play), then run:</gray>");
                    tell(playerId, "<#63E6BE>/gc timer unlimited</#63E6BE> <dark_gray>•</dark_gray> <#63E6BE>/gc timer 5+3</#63E6BE> <dark_gray>•</dark_gray> <#63E6BE>/gc timer 30s draw-card</#63E6BE> <dark_gray>•</dark_gray> <#63E6BE>/gc timer 20s eliminate</#63E6BE>");
                }
            }
            return;
        }

        // Apply timer spec
        try {
            // Changes go through the room manager, whose refusals arrive as exceptions and are
            // shown as they are.
            rooms.setTimer(playerId, specRaw, behaviorRaw);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            tell(playerId, ex.getMessage());
        }
    }

    public void openRoomTimerDialog(UUID hostId) {
        // Only the room host can open this; anyone else gets the hint.
        ModRoomManager.RoomView room = rooms.roomView(hostId);
        if (room == null || !room.host()) {
            tell(hostId, "<#FFD43B>Host a multiplayer room first to configure timer settings.</#FFD43B>");
            return;
        }
        String gameId = room.gameId();
        MatchTimerConfig cur = room.timerConfig();
        List<String> body = List.of(
                "<#FFD43B>Current Timer:</#FFD43B> <white><bold>" + esc(cur.summaryLabel(gameId)) + "</bold></white>\n" +
                "<#ADB5BD>Pick Unlimited, a preset, custom time/increment, or timeout behavior:</#ADB5BD>"
        );
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();

        // Custom time/clock opens a dedicated free-form dialog (no presets).
        buttons.add(ModDialogSpec.ButtonSpec.runCommand("<#E599F7><bold>⚙ Custom Time & Behavior…</bold></#E599F7>",
                "<#ADB5BD>Enter any custom clock+increment (e.g. 7+4), move time (e.g. 25s), or unlimited</#ADB5BD>",
                155, "/gc _room_timer_custom_ui"));

        // Preset buttons (one click = apply instantly without dialog)
        for (MatchTimerConfig.Preset preset : MatchTimerConfig.presetsForGame(gameId)) {
            // A preset is marked when both it and the current timer are untimed, or when mode,
            // start, increment and move seconds all match; && binds tighter than ||, so that is
            // exactly the grouping.
            boolean selected = (!cur.isTimed() && !preset.config().isTimed()) || cur.mode() == preset.config().mode()
                    && cur.initialSeconds() == preset.config().initialSeconds()
                    && cur.incrementSeconds() == preset.config().incrementSeconds()
                    && cur.moveSeconds() == preset.config().moveSeconds();
            String lbl = (selected ? "<#51CF66><bold>✓ " : "<#FFD43B>") + esc(preset.label()) + (selected ? "</bold></#51CF66>" : "</#FFD43B>");
            // Preset buttons apply instantly through /gc _room_timer with the preset id.
            buttons.add(ModDialogSpec.ButtonSpec.runCommand(lbl, "", 155, "/gc _room_timer " + preset.id()));
        }

        // Time-out behaviour buttons, only when the game supports more than one behaviour.
        List<MatchTimerConfig.TimeoutBehavior> behaviors = MatchTimerConfig.supportedTimeoutBehaviors(gameId);
        // Timeout buttons appear only when the game supports more than one behaviour; the active
        // one is marked.
        if (behaviors.size() > 1) {
            for (MatchTimerConfig.TimeoutBehavior b : behaviors) {
                boolean active = cur.timeoutBehavior() == b;
                String lbl = (active ? "<#63E6BE><bold>● " : "<#74C0FC>") + "Timeout: " + esc(MatchTimerConfig.timeoutBehaviorLabel(gameId, b)) + (active ? "</bold></#63E6BE>" : "</#74C0FC>");
                buttons.add(ModDialogSpec.ButtonSpec.runCommand(lbl, "", 155, "/gc _room_timeout " + b.id()));
            }
        }

        ModDialogSpec.ButtonSpec back = ModDialogSpec.ButtonSpec.runCommand("<#ADB5BD>← Back to Room</#ADB5BD>", "", 140, "/gc room");
        platform.openDialog(hostId, new ModDialogSpec.MultiAction(
                "<gradient:#FFB703:#FB8500><bold>⏱ Configure Room Timer</bold></gradient>",
                body, List.of(), buttons, back, 2));
    }

    /**
     * Dedicated 2D custom-timer input screen for the room host.
     * Lets the host type any timer format (e.g. {@code 5+3}, {@code 30s}, {@code unlimited})
     * and any supported time-out behaviour for the selected game, then applies it in one shot.
     */
    public void openCustomTimerDialog(UUID hostId) {
        // Quietly does nothing for non-hosts.
        ModRoomManager.RoomView room = rooms.roomView(hostId);
        if (room == null || !room.host()) {
            return;
        }
        String gameId = room.gameId();
        MatchTimerConfig cur = room.timerConfig();
        // The text field starts from the current timer: untimed gives unlimited, player clock
        // gives its compact rule, per-move gives seconds, e.g. 30 gives 30s, and any other timed
        // mode gives its formatted starting time.
        String initialSpec = !cur.isTimed() ? "unlimited"
                : cur.mode() == MatchTimerConfig.Mode.PLAYER_CLOCK ? cur.compactRuleLabel()
                : cur.mode() == MatchTimerConfig.Mode.PER_MOVE ? cur.moveSeconds() + "s"
                : MatchTimerConfig.formatCompactDuration(cur.initialSeconds());

        // Example texts depend on the game: player-clock games, then games with a match limit,
        // then per-move examples for the rest.
        String examples = MatchTimerConfig.supportsPlayerClock(gameId) ? "unlimited, 5+3, 10+5, 2+1, 90s+2s, 30s, 45s"
                : MatchTimerConfig.supportsMatchLimit(gameId) ? "unlimited, 30s, 45s, 5m, 10m, 15m"
                : "unlimited, 15s, 25s, 45s, 1m30s, 2m";

        List<String> body = List.of("<#E9ECEF>Enter any custom timer format or <#51CF66>unlimited</#51CF66>:\n" +
                "<#ADB5BD>Examples: <#FFD43B>" + esc(examples) + "</#FFD43B></#ADB5BD>");

        List<ModDialogSpec.InputSpec> inputs = new ArrayList<>();
        inputs.add(new ModDialogSpec.TextInput("custom_time", "<#FFD43B>Custom Time / Clock</#FFD43B>", 240, initialSpec));

        // Time-out dropdown, only when the game supports more than one behaviour
        List<MatchTimerConfig.TimeoutBehavior> behaviors = MatchTimerConfig.supportedTimeoutBehaviors(gameId);
        // The timeout dropdown appears only with more than one behaviour, preselecting the current
        // one.
        boolean hasTimeout = behaviors.size() > 1;
        if (hasTimeout) {
            List<ModDialogSpec.OptionEntry> entries = behaviors.stream()
                    .map(b -> new ModDialogSpec.OptionEntry(b.id(),
                            "<#74C0FC>" + esc(MatchTimerConfig.timeoutBehaviorLabel(gameId, b)) + "</#74C0FC>",
                            b == cur.timeoutBehavior()))
                    .toList();
            inputs.add(new ModDialogSpec.SingleOption("timeout", "<#FF6B6B>On Time Out</#FF6B6B>", 240, entries));
        }

        // Without the dropdown the current behaviour id is fixed into the template; the typed text
        // is always passed as $(custom_time).
        String template = "/gc _room_timer_apply " + (hasTimeout ? "$(timeout)" : cur.timeoutBehavior().id()) + " $(custom_time)";
        ModDialogSpec.ButtonSpec confirm = ModDialogSpec.ButtonSpec.commandTemplate("<#51CF66>✓ Apply Timer</#51CF66>", "", 140, template);
        ModDialogSpec.ButtonSpec back = ModDialogSpec.ButtonSpec.runCommand("<#ADB5BD>← Presets</#ADB5BD>", "", 120, "/gc _room_timer_ui");

        platform.openDialog(hostId, new ModDialogSpec.Confirmation(
                "<gradient:#FFB703:#FB8500><bold>⚙ Custom Room Timer</bold></gradient>",
                body, inputs, confirm, back));
    }

    /** Apply a preset instantly from the timer config dialog button. */
    public void handleRoomTimerPreset(UUID hostId, String specRaw) {
        // A preset keeps the current timeout behaviour (null behaviour argument); the timer dialog
        // is reopened so the mark moves to the new preset.
        try {
            rooms.setTimer(hostId, specRaw, null);
            openRoomTimerDialog(hostId);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            tell(hostId, ex.getMessage());
        }
    }

    /** Set the time-out behaviour for the current room's timer. */
    public void handleRoomTimeoutBehavior(UUID hostId, String behaviorRaw) {
        // Unknown behaviour text is refused before the room manager is called.
        MatchTimerConfig.TimeoutBehavior b = MatchTimerConfig.TimeoutBehavior.parse(behaviorRaw);
        if (b == null) { tell(hostId, "<#FF6B6B>Unknown timeout behavior.</#FF6B6B>"); return; }
        try {
            // On success the timer dialog is reopened with the new behaviour marked.
            rooms.setTimeoutBehavior(hostId, b);
            openRoomTimerDialog(hostId);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            tell(hostId, ex.getMessage());
        }
    }

    /** Apply behaviour + a free-form custom timer spec submitted by the dedicated custom-input 2D screen. */
    public void handleRoomTimerCustomApply(UUID hostId, String behaviorRaw, String specRaw) {
        // A null spec means unlimited; success returns to the room, failure shows the message and
        // reopens the custom dialog to try again.
        try {
            rooms.setTimer(hostId, specRaw == null ? "unlimited" : specRaw.trim(), behaviorRaw);
            openRoomDialog(hostId);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            tell(hostId, "<#FF6B6B>" + ex.getMessage() + "</#FF6B6B>");
            openCustomTimerDialog(hostId);
        }
    }

    /**
     * The room manager refuses when the player cannot invite; that message is shown and no dialog
     * opens.
     */
    public void openInviteCandidatesDialog(UUID playerId) {
        ModDialogSpec.ButtonSpec back = ModDialogSpec.ButtonSpec.runCommand("<#ADB5BD>← Room</#ADB5BD>", "", 120, "/gc room");
        List<ModRoomManager.InviteCandidate> candidates;
        try {
            candidates = rooms.onlineInviteCandidates(playerId);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            tell(playerId, ex.getMessage());
            return;
        }
        if (candidates.isEmpty()) {
            platform.openDialog(playerId, new ModDialogSpec.Notice("<gradient:#FFB703:#FB8500><bold>✦ Invite Players</bold></gradient>", List.of("<#ADB5BD>No eligible online players available to invite.</#ADB5BD>"), List.of(), back));
            return;
        }
        // Each candidate button sends an invite with /gc invite and the player's name.
        List<ModDialogSpec.ButtonSpec> buttons = candidates.stream()
                .map(c -> ModDialogSpec.ButtonSpec.runCommand("<#FFD43B>" + esc(c.name()) + "</#FFD43B>", "<#ADB5BD>Invite " + esc(c.name()) + "</#ADB5BD>", 150, "/gc invite " + c.name()))
                .toList();
        platform.openDialog(playerId, new ModDialogSpec.MultiAction("<gradient:#FFB703:#FB8500><bold>✦ Invite Players</bold></gradient>", List.of("<#ADB5BD>Click a player to send an invite:</#ADB5BD>"), List.of(), buttons, back, 2));
    }

    public void handleChoiceCommand(UUID playerId, String sessionIdRaw, String actionType, String choice) {
        try {
            // A malformed session id throws IllegalArgumentException and is ignored, as is any
            // such exception from the check or the action.
            UUID sid = UUID.fromString(sessionIdRaw);
            GameSession session = sessions.getSession(sid).orElse(null);
            // The choice is forwarded to the session only when the board service accepts it for
            // this player and action type.
            if (session != null && boards.isValidChoice(sid, playerId, actionType, choice)) {
                session.sendAction(new GameAction(actionType, playerId, Map.of("choice", choice)));
            }
        } catch (IllegalArgumentException ignored) {}
    }

    public void cmdPlaceFurniture(UUID playerId, String kind, String gameId) {
        ModPlatform.PlayerPos pos = platform.playerPosition(playerId);
        // The piece goes on top of the targeted block, one block higher.
        if (pos != null && pos.hasLookTarget()) {
            handleFurnitureItemUse(playerId, kind, gameId, pos.worldId(), pos.lookX(), pos.lookY() + 1, pos.lookZ());
        } else {
            tell(playerId, "<#FFD43B>Look at a block within 6 blocks first.</#FFD43B>");
        }
    }

    public void cmdGiveFurniture(UUID senderId, String kind, String gameId, String targetName) {
        // With no name the item goes to the sender; an unknown name stops with the offline
        // message.
        UUID target = targetName == null || targetName.isBlank() ? senderId : platform.findPlayerByName(targetName);
        if (target == null) { tell(senderId, "<#FF6B6B>That player is not online.</#FF6B6B>"); return; }
        try {
            // An unsupported game id throws IllegalArgumentException, shown to the sender.
            // Example: table and chess give the label Chess Table and the model table-chess; any
            // other kind is a chair.
            String game = ModFurnitureManager.requireSupportedGame(gameId);
            String label = pretty(game) + ("table".equals(kind) ? " Table" : " Chair");
            String model = ("table".equals(kind) ? "table-" : "chair-") + game;
            platform.giveFurnitureItem(target, kind, game, label, model);
            tell(senderId, "<#51CF66>✦ Gave " + esc(label) + " to <#4DABF7>" + esc(platform.playerName(target)) + "</#4DABF7>.</#51CF66>");
        } catch (IllegalArgumentException ex) {
            tell(senderId, "<#FF6B6B>" + esc(ex.getMessage()) + "</#FF6B6B>");
        }
    }

    public void cmdRemoveFurniture(UUID playerId) {
        ModPlatform.PlayerPos pos = platform.playerPosition(playerId);
        if (pos != null && pos.hasLookTarget()) {
            // Removal targets the block being looked at itself, not the one above it.
            UUID id = furniture.furnitureAt(pos.worldId(), pos.lookX(), pos.lookY(), pos.lookZ());
            if (id == null) {
                tell(playerId, "<#ADB5BD>That block is not part of a GameCraft table or chair.</#ADB5BD>");
                return;
            }
            if (furniture.remove(id)) tell(playerId, "<#51CF66>✓ Removed GameCraft furniture.</#51CF66>");
        } else {
            tell(playerId, "<#FFD43B>Look at a GameCraft table or chair within 6 blocks first.</#FFD43B>");
        }
    }

    public void cmdToggleModule(UUID senderId, String moduleId, boolean enable) {
        // Ids must be 2 to 32 characters, start with a letter, and use lower-case letters, digits
        // or hyphens, e.g. ludo passes and 9men fails.
        String id = moduleId.toLowerCase(java.util.Locale.ROOT);
        if (!id.matches("[a-z][a-z0-9-]{1,31}")) {
            tell(senderId, "<#FF6B6B>Invalid module ID.</#FF6B6B>");
            return;
        }
        try {
            // Only the config is changed; loaded modules stay as they are until a restart.
            config.setModuleEnabled(id, enable);
            tell(senderId, "<#51CF66>✓ Marked <#FFD43B>" + esc(id) + "</#FFD43B> as " + (enable ? "enabled" : "disabled") + ". Restart the server to apply.</#51CF66>");
        } catch (IOException ex) {
            tell(senderId, "<#FF6B6B>Failed to save config.yml: " + esc(ex.getMessage()) + "</#FF6B6B>");
        }
    }

    public void cmdReload(UUID senderId) {
        // The config is reloaded first, then the manifest service receives the new URL and host
        // flag; the refresh result is not awaited.
        config.reload();
        manifestService.reconfigure(config.manifestUrl(), config.manifestAllowCustomHosts());
        if (config.manifestEnabled()) manifestService.refreshAsync();
        tell(senderId, "<#51CF66>✓ GameCraft config.yml & manifest settings reloaded.</#51CF66>");
    }

    void tell(UUID playerId, String mini) {
        // Null ids and offline players are skipped; every message gets the GameCraft prefix.
        if (playerId != null && platform.isOnline(playerId)) {
            platform.sendChat(playerId, PREFIX + mini);
        }
    }

    private static String onOff(boolean b) { return b ? "<#51CF66>on</#51CF66>" : "<dark_gray>off</dark_gray>"; }

    private static int parseRoundedInt(String raw, int fallback) {
        // Accepts decimals and rounds, e.g. 2.5 becomes 3; blank or unparsable text gives the
        // fallback.
        if (raw == null || raw.isBlank()) return fallback;
        try { return Math.round(Float.parseFloat(raw.trim())); } catch (NumberFormatException ignored) { return fallback; }
    }

    private static String pretty(String s) {
        // Blank input gives GameCraft; otherwise the first letter is capitalised and hyphens
        // become spaces, e.g. tic-tac-toe gives Tic tac toe, with fixed spellings for overall, uno
        // and chinese-checkers.
        if (s == null || s.isBlank()) return "GameCraft";
        return switch (s.toLowerCase(java.util.Locale.ROOT)) {
            case "overall" -> "Overall";
            case "uno" -> "UNO";
            case "chinese-checkers" -> "Chinese Checkers";
            default -> Character.toUpperCase(s.charAt(0)) + s.substring(1).replace('-', ' ');
        };
    }

    /**
     * null is escaped as an empty string so callers can pass possibly-null values.
     */
    private static String esc(String s) { return MiniMessageParser.escape(s == null ? "" : s); }

    @Override public void close() {
        // The chat set is cleared first, then sessions, modules, boards and furniture close in
        // that order.
        matchChatEnabled.clear();
        sessions.close();
        modules.close();
        boards.close();
        furniture.close();
        // The pool goes last; it gets 3 seconds to finish queued work before being forced, and an
        // interrupt restores the flag and forces it at once.
        asyncPool.shutdown();
        try {
            if (!asyncPool.awaitTermination(3, TimeUnit.SECONDS)) asyncPool.shutdownNow();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            asyncPool.shutdownNow();
        }
    }

    /**
     * Game tabs shown on the leaderboard, overall first; each becomes one tab button.
     */
    private static final List<String> LEADERBOARD_GAMES = List.of("overall", "chess", "checkers", "ludo", "chinese-checkers", "monopoly", "uno", "solitaire", "sudoku");
}
