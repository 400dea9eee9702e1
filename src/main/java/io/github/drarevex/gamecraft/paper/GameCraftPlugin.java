/*
 * The Paper plugin's main class. onEnable saves the default config.yml, creates every Paper service
 * in the order their constructors need, loads the game modules from plugins/GameCraft/modules
 * through ModModuleManager (with a ModConfig over the same config.yml), registers /gamecraft with
 * the alias gc through the lifecycle COMMANDS event and the listeners that do not register
 * themselves, and fetches the manifest. The accessors hand the services to one another at call
 * time. On join it syncs furniture, offers the resource pack and shows the manifest's update
 * reminder and announcements, each after a short delay; on quit it forgets the player's shown
 * announcements. onDisable closes every AutoCloseable service, sessions before modules, storage last.
 */
package io.github.drarevex.gamecraft.paper;

import io.github.drarevex.gamecraft.mod.config.ModConfig;
import io.github.drarevex.gamecraft.mod.manifest.ManifestData;
import io.github.drarevex.gamecraft.mod.manifest.ManifestService;
import io.github.drarevex.gamecraft.mod.module.ModModuleManager;
import io.github.drarevex.gamecraft.mod.service.ModAiService;
import io.github.drarevex.gamecraft.paper.command.GameCraftCommand;
import io.github.drarevex.gamecraft.paper.furniture.FurnitureManager;
import io.github.drarevex.gamecraft.paper.integration.BStatsMetricsService;
import io.github.drarevex.gamecraft.paper.integration.BedrockBridge;
import io.github.drarevex.gamecraft.paper.integration.BetterChatFlagService;
import io.github.drarevex.gamecraft.paper.integration.DiscordSrvHook;
import io.github.drarevex.gamecraft.paper.integration.LuckPermsService;
import io.github.drarevex.gamecraft.paper.integration.MatchChatService;
import io.github.drarevex.gamecraft.paper.integration.MultiverseWorldService;
import io.github.drarevex.gamecraft.paper.integration.ViaVersionBridge;
import io.github.drarevex.gamecraft.paper.menu.DialogMenuService;
import io.github.drarevex.gamecraft.paper.menu.LegacyChatBoardRenderer;
import io.github.drarevex.gamecraft.paper.menu.PaperBoard2DRenderer;
import io.github.drarevex.gamecraft.paper.menu.PaperFeatureDialogs;
import io.github.drarevex.gamecraft.paper.platform.PaperGameCraftServices;
import io.github.drarevex.gamecraft.paper.platform.PaperScheduler;
import io.github.drarevex.gamecraft.paper.platform.ResourcePackService;
import io.github.drarevex.gamecraft.paper.proxy.ProxyMessagingService;
import io.github.drarevex.gamecraft.paper.session.GameBoardServiceImpl;
import io.github.drarevex.gamecraft.paper.session.GameRoomManager;
import io.github.drarevex.gamecraft.paper.session.GameSessionManagerImpl;
import io.github.drarevex.gamecraft.paper.session.MatchBehaviorGuard;
import io.github.drarevex.gamecraft.paper.session.MatchHudService;
import io.github.drarevex.gamecraft.paper.storage.JdbcStorageService;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin is also a listener for its own onJoin and onQuit handlers, which only fire because
 * `this` is in the list registered after the services.
 */
public final class GameCraftPlugin extends JavaPlugin implements Listener {

    /**
     * One shared parser builds the update reminder and announcement lines, and esc uses it to
     * escape tags.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private PaperScheduler scheduler;
    private JdbcStorageService storage;
    private LuckPermsService luckPerms;
    private ViaVersionBridge viaVersion;
    private BedrockBridge bedrockBridge;
    private MultiverseWorldService worldService;
    private BetterChatFlagService flagService;
    private MatchBehaviorGuard behaviorGuard;
    private MatchHudService hudService;
    private MatchChatService matchChatService;
    private DiscordSrvHook discordSrv;
    private ProxyMessagingService proxyService;
    private LegacyChatBoardRenderer legacyChatRenderer;
    private PaperFeatureDialogs featureDialogs;
    private FurnitureManager furniture;
    private GameSessionManagerImpl sessions;
    private GameBoardServiceImpl boardService;
    private GameRoomManager roomManager;
    private ModAiService aiService;
    private PaperGameCraftServices services;
    private ModConfig modConfig;
    private ModModuleManager moduleManager;
    private GameCraftCommand command;
    private BStatsMetricsService metrics;
    private ResourcePackService resourcePackService;
    /**
     * Volatile because reloadGameCraft may replace or null it while async refresh callbacks and
     * delayed join tasks read it. Readers copy it to a local once, so the null check and the later
     * calls use the same instance.
     */
    private volatile ManifestService manifestService;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet. It must run before ModConfig
        // reads that file and before any getConfig lookup.
        saveDefaultConfig();
        // Built first because the bedrock bridge, HUD, match chat, proxy, 2D renderer and dialog
        // services all take it in their constructors.
        scheduler = new PaperScheduler(this);
        storage = new JdbcStorageService(this);
        luckPerms = new LuckPermsService(this);
        viaVersion = new ViaVersionBridge(this);
        bedrockBridge = new BedrockBridge(this, scheduler);
        worldService = new MultiverseWorldService(this);
        // Needs storage, so it comes after the storage service.
        flagService = new BetterChatFlagService(this, storage);
        behaviorGuard = new MatchBehaviorGuard(this);
        hudService = new MatchHudService(this, scheduler);
        matchChatService = new MatchChatService(this, scheduler);
        discordSrv = new DiscordSrvHook(this);
        proxyService = new ProxyMessagingService(this, scheduler);
        PaperBoard2DRenderer board2D = new PaperBoard2DRenderer(this, scheduler);
        legacyChatRenderer = new LegacyChatBoardRenderer(this);
        DialogMenuService dialogs = new DialogMenuService(scheduler);
        featureDialogs = new PaperFeatureDialogs(this, dialogs);
        furniture = new FurnitureManager(this);
        sessions = new GameSessionManagerImpl(this);
        boardService = new GameBoardServiceImpl(this, board2D);
        // Takes the session manager, so it must follow it.
        roomManager = new GameRoomManager(this, sessions);
        aiService = new ModAiService();
        // This bundle is what the module manager hands to game modules, so every service it holds
        // must already exist.
        services = new PaperGameCraftServices(scheduler, dialogs, furniture, storage, aiService, sessions, boardService);
        modConfig = new ModConfig(getDataFolder().toPath());
        // With the manifest disabled the field stays null, and refreshManifest and the join
        // handler skip all manifest work.
        if (modConfig.manifestEnabled()) {
            manifestService = new ManifestService(modConfig.manifestUrl(), modConfig.manifestAllowCustomHosts(), scheduler::runAsync, getLogger());
        }
        resourcePackService = new ResourcePackService(this);
        moduleManager = new ModModuleManager(getDataFolder().toPath(), modConfig, services, getLogger());
        // Modules load before the command is built and before the enable log line counts them.
        moduleManager.loadAllModules();
        command = new GameCraftCommand(this, furniture, sessions, dialogs, roomManager);
        metrics = new BStatsMetricsService(this);

        // The handler runs only when Paper fires the COMMANDS event, so the command object must be
        // assigned before this call.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> event.registrar().register(command.buildCommand(), "GameCraft tabletop games", List.of("gc")));
        // The services built before furniture register their own listeners in their constructors.
        for (Listener listener : List.of(furniture, sessions, boardService, roomManager, this)) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
        // Returns at once when the manifest is disabled; otherwise the fetch runs without blocking
        // startup.
        refreshManifest();
        // Example: three modules loaded gives "GameCraft enabled (3 game module(s) loaded)."
        getLogger().info("GameCraft enabled (" + moduleManager.loadedModules().size() + " game module(s) loaded).");
    }

    @Override
    public void onDisable() {
        // Sessions end before their modules are disabled, and storage closes last.
        for (Object service : Arrays.asList(metrics, sessions, moduleManager, boardService, furniture,
                proxyService, matchChatService, hudService, luckPerms, storage)) {
            // A service left null by a failed onEnable fails this instanceof test and is skipped
            // rather than throwing.
            if (service instanceof AutoCloseable closeable) {
                try {
                    // Each close is caught on its own, so one failing service is logged and the
                    // rest still close.
                    closeable.close();
                } catch (Exception exception) {
                    getLogger().warning("Could not close " + closeable.getClass().getSimpleName() + ": " + exception.getMessage());
                }
            }
        }
    }

    /** Rereads config.yml for the Paper services and ModConfig, then points the manifest client at its settings. */
    public void reloadGameCraft() {
        // Bukkit's cached config is reread first, so getConfig lookups in later join tasks see the
        // new values.
        reloadConfig();
        modConfig.reload();
        if (!modConfig.manifestEnabled()) {
            // Nulling the client turns off the join news and refreshes. A join task already
            // waiting re-reads the field and skips its manifest messages.
            manifestService = null;
        } else if (manifestService == null) {
            // Covers the manifest being switched on by a reload after it was off or disabled at
            // startup.
            manifestService = new ManifestService(modConfig.manifestUrl(), modConfig.manifestAllowCustomHosts(), scheduler::runAsync, getLogger());
        } else {
            // An existing client is reused with the new URL and host setting instead of being
            // replaced.
            manifestService.reconfigure(modConfig.manifestUrl(), modConfig.manifestAllowCustomHosts());
        }
        refreshManifest();
    }

    private void refreshManifest() {
        // The local copy keeps the callback below on this instance even if a reload swaps or
        // clears the field meanwhile.
        ManifestService manifest = manifestService;
        if (manifest == null) return;
        // An empty result means no manifest data, so nothing is logged; the callback only logs and
        // changes no state.
        manifest.refreshAsync().thenAccept(opt -> opt.ifPresent(data -> {
            // The running plugin version from plugin.yml is compared with the manifest.
            if (manifest.isUpdateAvailable(getPluginMeta().getVersion())) {
                getLogger().info("A newer GameCraft version (" + data.latestCoreVersion() + ") is available in manifest.xml! Run /gc update core to download it.");
            }
        }));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Furniture sync, the pack prompt and the manifest messages reach the player in that order;
        // the player's own scheduler drops each task if the player leaves first.
        player.getScheduler().execute(this, () -> furniture.sync(player), null, 20L);
        // Both settings default to true when missing, so the prompt is on unless a setting turns
        // it off.
        if (getConfig().getBoolean("resource-pack.enabled", true) && getConfig().getBoolean("resource-pack.prompt-on-join", true)) {
            player.getScheduler().execute(this, () -> {
                // Checked when the task runs, not at join. A client whose mod reported ready by
                // then gets no pack prompt while skip-if-modded is on (its default).
                if (getConfig().getBoolean("resource-pack.skip-if-modded", true) && boardService.isClientModReady(player.getUniqueId())) return;
                resourcePackService.sendPackPrompt(player);
            }, null, 35L);
        }
        // The null check here only decides whether to schedule. sendManifestNews checks again
        // because a reload may disable the manifest within those 60 ticks.
        if (manifestService != null) player.getScheduler().execute(this, () -> sendManifestNews(player), null, 60L);
    }

    private void sendManifestNews(Player player) {
        ManifestService manifest = manifestService;
        if (manifest == null) return;
        boolean isAdmin = luckPerms.hasPermission(player, "gamecraft.admin");
        String current = getPluginMeta().getVersion();
        // The reminder needs all three: admin permission, the remind-admins-on-join setting
        // (default true) and a newer version in the manifest.
        if (isAdmin && getConfig().getBoolean("updates.remind-admins-on-join", true) && manifest.isUpdateAvailable(current)) {
            // Falls back to the word "latest" when no manifest data is cached yet.
            String latest = manifest.cached().map(ManifestData::latestCoreVersion).orElse("latest");
            // Clicking the button runs /gc update core as the player.
            player.sendMessage(MINI.deserialize("<dark_gray>[</dark_gray><gradient:#FFB703:#FB8500><bold>✦ GameCraft Update</bold></gradient><dark_gray>]</dark_gray> <#FFD43B>Version "
                            + esc(latest) + " is available</#FFD43B> <gray>(running " + esc(current) + ")</gray> ")
                    .append(MINI.deserialize("<#51CF66><bold>[Download Update]</bold></#51CF66>")
                            .clickEvent(ClickEvent.runCommand("/gc update core"))
                            .hoverEvent(HoverEvent.showText(MINI.deserialize("<#E9ECEF>Click to download GameCraft v" + esc(latest) + " from manifest.xml</#E9ECEF>")))));
        }
        // Turning announcements off stops only this part; the admin update reminder above is still
        // sent.
        if (!getConfig().getBoolean("manifest.show-announcements", true)) return;
        for (ManifestData.Announcement a : manifest.activeAnnouncementsFor(current, isAdmin, player.getUniqueId(), true)) {
            // The level is matched case-insensitively. "Warning" gives yellow, "critical" red, and
            // any other level, even an unknown one, the green default.
            String col = switch (a.level().toLowerCase(Locale.ROOT)) {
                case "critical" -> "#FF6B6B";
                case "warning" -> "#FFD43B";
                default -> "#63E6BE";
            };
            // A blank title becomes "GameCraft News". Title and message are escaped, so manifest
            // text shows as written rather than as tags.
            var line = MINI.deserialize("<dark_gray>[</dark_gray><" + col + "><bold>✦ " + esc(a.title().isBlank() ? "GameCraft News" : a.title())
                    + "</bold></" + col + "><dark_gray>]</dark_gray> <#E9ECEF>" + esc(a.message()) + "</#E9ECEF>");
            // The link is added only for a non-blank URL; its hover text is escaped and the click
            // opens the URL as given.
            if (a.url() != null && !a.url().isBlank()) {
                line = line.append(MINI.deserialize(" <#74C0FC>[Link]</#74C0FC>").clickEvent(ClickEvent.openUrl(a.url()))
                        .hoverEvent(HoverEvent.showText(MINI.deserialize("<gray>Open " + esc(a.url()) + "</gray>"))));
            }
            player.sendMessage(line);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        ManifestService manifest = manifestService;
        // Uses a local copy, like the other readers, so a concurrent reload cannot null it between
        // check and call.
        if (manifest != null) manifest.clearPlayer(event.getPlayer().getUniqueId());
    }

    private static String esc(String text) {
        // A null field prints as empty text rather than the word "null".
        return MINI.escapeTags(text == null ? "" : text);
    }

    /**
     * These accessors return null until onEnable assigns each field; FurnitureManager's calls
     * through boardService, behaviorGuard, command, services and luckPerms check for that.
     */
    public PaperGameCraftServices services() { return services; }
    public JdbcStorageService storage() { return storage; }
    public FurnitureManager furniture() { return furniture; }
    public GameRoomManager roomManager() { return roomManager; }
    public ModModuleManager moduleManager() { return moduleManager; }
    public GameBoardServiceImpl boardService() { return boardService; }
    /**
     * Null whenever the manifest is disabled in config.yml, at startup or after a reload.
     */
    public ManifestService manifestService() { return manifestService; }
    public ResourcePackService resourcePackService() { return resourcePackService; }
    public ModAiService aiService() { return aiService; }
    public PaperFeatureDialogs featureDialogs() { return featureDialogs; }
    public GameCraftCommand command() { return command; }
    public BetterChatFlagService flagService() { return flagService; }
    public ViaVersionBridge viaVersion() { return viaVersion; }
    public LuckPermsService luckPerms() { return luckPerms; }
    public BedrockBridge bedrockBridge() { return bedrockBridge; }
    public MultiverseWorldService worldService() { return worldService; }
    public MatchChatService matchChatService() { return matchChatService; }
    public ProxyMessagingService proxyService() { return proxyService; }
    public MatchHudService hudService() { return hudService; }
    public MatchBehaviorGuard behaviorGuard() { return behaviorGuard; }
    public LegacyChatBoardRenderer legacyChatRenderer() { return legacyChatRenderer; }
    public DiscordSrvHook discordSrv() { return discordSrv; }
    public BStatsMetricsService metrics() { return metrics; }
}
