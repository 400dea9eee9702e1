package io.github.drarevex.gamecraft.paper.session;

import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.platform.PaperScheduler;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Per-player Paper HUD: temporary advancement toast (item icon + frame), per-player tab header/footer,
 * and optional boss bar. Player-facing work is scheduled on each player's entity scheduler.
 */
public final class MatchHudService implements Listener, AutoCloseable {

    /**
     * One shared MiniMessage parser turns every toast, boss bar and tab string into components;
     * caller-supplied markup such as turn banners and roster lines is parsed as tags.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * Reduces components to bare text, both to test whether a title is empty and to build the
     * toast dedupe signature.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final GameCraftPlugin plugin;
    private final PaperScheduler scheduler;
    /**
     * Holds one boss bar per viewer so that later HUD updates change the same bar rather than
     * showing a new one; entries are removed only by restoreNow, clearPlayer and close.
     */
    private final Map<UUID, BossBar> activeBossBars = new ConcurrentHashMap<>();
    /**
     * Holds each viewer's tab header, footer and list name from before the first GameCraft update,
     * so restoreNow can put them back.
     */
    private final Map<UUID, TabSnapshot> savedTabs = new ConcurrentHashMap<>();
    /**
     * Built lazily: its reflection lookups run on the first native toast, not at construction.
     */
    private final OpenToastPacketBridge packetBridge = new OpenToastPacketBridge();

    /**
     * Registers itself as a listener right away, so onQuit is active from construction on.
     */
    public MatchHudService(GameCraftPlugin plugin, PaperScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        // Registration ties the listener to the plugin, so it is released when the plugin is
        // disabled.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * All three switches read the live config on each call and default to true, so a config reload
     * takes effect on the next toast or HUD refresh.
     */
    public boolean toastsEnabled() {
        return plugin.getConfig().getBoolean("ui.toasts", true);
    }

    public boolean tablistEnabled() {
        return plugin.getConfig().getBoolean("ui.tablist", true);
    }

    public boolean bossbarEnabled() {
        return plugin.getConfig().getBoolean("ui.bossbar", true);
    }

    /**
     * Recent toast signatures for short anti-flicker dedupe (key: playerId + signature).
     */
    private final Map<ToastDedupeKey, Long> recentToasts = new ConcurrentHashMap<>();

    /**
     * Record equality compares both player and signature, so the same text sent to two players is
     * never deduplicated across them.
     */
    private record ToastDedupeKey(UUID playerId, String signature) {
    }

    /**
     * Show a temporary toast to one player using the vanilla advancement system (no visible advancement tab entry).
     */
    public void sendToast(UUID playerId, String iconModel, String titleMini, String subtitleMini, String frame) {
        // A null player or disabled toasts returns before any parsing or dedupe bookkeeping.
        if (playerId == null || !toastsEnabled()) return;
        // Lowercases and keeps only characters valid in a resource path; for example "Gold_Coin!"
        // becomes "gold_coin".
        String cleanedIcon = iconModel == null ? "" : iconModel.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._/-]", "");
        // An icon that cleans down to nothing falls back to "gamecraft-control", so the namespaced
        // key built later never has an empty path.
        String safeIcon = cleanedIcon.isBlank() ? "gamecraft-control" : cleanedIcon;
        // Missing frames become "info", which reaches the default branch in both the accent switch
        // and the advancement-type switch.
        String safeFrame = frame == null || frame.isBlank() ? "info" : frame.toLowerCase(Locale.ROOT);
        Component titleComp = MINI.deserialize(titleMini == null ? "" : titleMini);
        Component subComp = (subtitleMini == null || subtitleMini.isBlank()) ? Component.empty() : MINI.deserialize(subtitleMini);
        String plainTitle = PLAIN.serialize(titleComp).trim();
        String plainSub = PLAIN.serialize(subComp).trim();
        // A title with no visible text drops the whole toast, even when a subtitle is present.
        if (plainTitle.isEmpty()) return;

        // Short anti-flicker dedupe (~400ms window); remembered signatures expire after 5s
        long now = System.currentTimeMillis();
        // Pruning runs on every call over all players, so the map holds at most the last five
        // seconds of toasts.
        recentToasts.entrySet().removeIf(e -> now - e.getValue() > 5000L);
        ToastDedupeKey key = new ToastDedupeKey(playerId, safeIcon + "|" + plainTitle + "|" + plainSub);
        // put always stores the new time, so even a suppressed repeat pushes the window forward.
        // With sends at 0, 300, 650 and 1100 ms, only the first and the last are shown (300 < 400,
        // 350 < 400, 450 ≥ 400).
        Long prev = recentToasts.put(key, now);
        if (prev != null && now - prev < 400L) return;

        // The accent value goes only to the client-mod toast; the native path maps the frame
        // separately and sends warning and danger as TASK.
        int accentArgb = switch (safeFrame) {
            case "goal", "turn" -> 0xFF51CF66;
            case "challenge", "victory" -> 0xFFFFD43B;
            case "warning", "danger" -> 0xFFFF6B6B;
            default -> 0xFF4DABF7;
        };

        // Everything that touches the Player runs on that player's entity scheduler; the second,
        // empty callback does nothing.
        scheduler.runForEntity(playerId, () -> {
            Player player = Bukkit.getPlayer(playerId);
            // Rechecked inside the task because the player may have left between scheduling and
            // running.
            if (player == null || !player.isOnline()) return;

            // 0) Client mod protocol first (Java clients with GameCraft installed)
            if (plugin.boardService() != null && plugin.boardService().isClientModReady(playerId)) {
                plugin.boardService().sendModToast(player, safeIcon, safeFrame, plainTitle, plainSub, accentArgb);
                return;
            }

            // 1) Action bar fallback for clients without advancement toast support
            if (plugin.viaVersion() != null && !plugin.viaVersion().supportsAdvancementToasts(playerId)) {
                // The action bar has one line, so title and subtitle are joined with a separator
                // instead of the newline used in the native toast.
                Component bar = plainSub.isEmpty()
                        ? titleComp
                        : titleComp.append(MINI.deserialize(" <dark_gray>•</dark_gray> ")).append(subComp);
                player.sendActionBar(bar);
                return;
            }

            // Native advancement toast path
            Component combined = plainSub.isEmpty() ? titleComp : titleComp.append(Component.newline()).append(subComp);
            // PAPER is the base item; the custom look comes only from the item model component.
            ItemStack icon = ItemStack.of(Material.PAPER);
            // The model is applied when no ViaVersion hook exists or the client supports the
            // component; other clients see plain paper.
            if (plugin.viaVersion() == null || plugin.viaVersion().supportsItemModelComponent(playerId)) {
                icon.setData(DataComponentTypes.ITEM_MODEL, Key.key("gamecraft", safeIcon));
            }
            // Any failure inside the bridge is swallowed there, so a toast that can't be built is
            // silently not shown.
            packetBridge.sendAdvancementToast(player, icon, combined, safeFrame);
        }, () -> {
        });
    }

    /**
     * Refresh boss bar + tab only (no toast), with full progress and no urgency.
     */
    public void updateSessionHud(GameSession session, UUID activePlayerId,
                                 Function<UUID, String> turnBannerForViewer,
                                 Function<UUID, List<String>> rosterLinesForViewer) {
        // Delegates with progress 1 and urgent false, which gives a full bar whose colour depends
        // only on whose turn it is.
        updateSessionHud(session, activePlayerId, 1f, false, turnBannerForViewer, rosterLinesForViewer);
    }

    /**
     * Update the persistent boss bar and tab HUD for every player of the session.
     */
    public void updateSessionHud(GameSession session, UUID activePlayerId,
                                 float progress,
                                 boolean urgent,
                                 Function<UUID, String> turnBannerForViewer,
                                 Function<UUID, List<String>> rosterLinesForViewer) {
        // Clamps progress to 0..1, so 1.3 becomes 1 and -0.2 becomes 0, which keeps the value in
        // the range a boss bar accepts.
        if (session == null) return;
        float clampedProgress = Math.max(0f, Math.min(1f, progress));
        String gameTitle = prettyGameName(session.moduleId());
        // An empty difficulty adds nothing to the header; otherwise it is capitalized and appended
        // after a separator.
        String diffTitle = session.difficulty() == null || session.difficulty().isBlank()
                ? "" : " <dark_gray>•</dark_gray> <#74C0FC>" + capitalize(session.difficulty()) + "</#74C0FC>";

        // Banner and roster text are computed per viewer on the calling thread, before scheduling,
        // so the supplied functions never run on the entity scheduler.
        for (UUID viewerId : session.players()) {
            String turnMini = turnBannerForViewer != null
                    ? turnBannerForViewer.apply(viewerId)
                    : "<gold>" + gameTitle + "</gold>";
            List<String> rosterMini = rosterLinesForViewer != null
                    ? rosterLinesForViewer.apply(viewerId) : List.of();
            // Compares against a possibly null active player; equals returns false for null, so a
            // turnless session marks nobody as active.
            final boolean yourTurn = viewerId.equals(activePlayerId);
            scheduler.runForEntity(viewerId, () -> {
                Player player = Bukkit.getPlayer(viewerId);
                if (player == null || !player.isOnline()) return;

                if (bossbarEnabled()) {
                    // The bar is created and shown only on first use; later calls change its name,
                    // colour and progress in place, and the client picks up those changes on the
                    // bar it already shows.
                    BossBar bar = activeBossBars.computeIfAbsent(viewerId, id -> {
                        BossBar b = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
                        player.showBossBar(b);
                        return b;
                    });
                    bar.name(MINI.deserialize(turnMini));
                    // Colour priority: urgent red, then green for the viewer whose turn it is,
                    // purple when there is no active player, else yellow.
                    bar.color(urgent ? BossBar.Color.RED
                            : yourTurn ? BossBar.Color.GREEN
                            : (activePlayerId == null ? BossBar.Color.PURPLE : BossBar.Color.YELLOW));
                    bar.progress(clampedProgress);
                }
                if (tablistEnabled()) {
                    // The snapshot is taken only once, so later updates never overwrite the
                    // pre-match header, footer and list name with GameCraft's own.
                    savedTabs.computeIfAbsent(viewerId, id -> new TabSnapshot(
                            player.playerListHeader(), player.playerListFooter(), player.playerListName()
                    ));
                    // Only the game title is escaped; turnMini and diffTitle keep their markup so
                    // the banner can carry colours.
                    Component header = MINI.deserialize("\n<gradient:#FFB703:#FB8500><bold>✦ GAMECRAFT • "
                            + escape(gameTitle.toUpperCase(Locale.ROOT)) + " ✦</bold></gradient>"
                            + diffTitle + "\n" + turnMini + "\n");
                    StringBuilder footerSb = new StringBuilder();
                    footerSb.append("\n<gold><bold>── Match Players & Seats ──</bold></gold>\n");
                    // Roster lines are appended raw, one per line, and parsed as MiniMessage with
                    // the rest of the footer.
                    for (String line : rosterMini) footerSb.append(line).append('\n');
                    boolean is2D = plugin.boardService() != null && plugin.boardService().uses2DMode(viewerId);
                    boolean isBedrock = plugin.bedrockBridge() != null && plugin.bedrockBridge().isBedrockPlayer(viewerId);
                    boolean isLegacy = plugin.viaVersion() != null && plugin.viaVersion().usesLegacyChatFallback(viewerId);
                    // The slot 3 label follows the viewer's client in priority order Bedrock,
                    // legacy chat, 2D board, then the default.
                    String slot3Label = isBedrock ? "[3] Bedrock Board" : isLegacy ? "[3] Chat Moves" : is2D ? "[3] 2D Board" : "[3] Cards/Help";
                    footerSb.append("\n<dark_gray>Hotbar:</dark_gray> <#FF6B6B>[1] Forfeit</#FF6B6B> <dark_gray>•</dark_gray> ")
                            .append("<#FFD43B>[2] Status/Draw</#FFD43B> <dark_gray>•</dark_gray> <#63E6BE>")
                            .append(slot3Label).append("</#63E6BE>\n");
                    // The flag badge is included only when a flag service exists; the country code
                    // is resolved per viewer from UUID and name.
                    String flagPrefix = plugin.flagService() != null
                            ? plugin.flagService().flagBadgeMiniForViewer(
                                    plugin.flagService().resolveCountryCode(viewerId, player.getName()), viewerId) + " "
                            : "";
                    // Header and footer are sent in one call after the footer builder is complete.
                    player.sendPlayerListHeaderAndFooter(header, MINI.deserialize(footerSb.toString()));
                    // The active player's name is green and the others blue; the player name is
                    // escaped so names can't inject tags.
                    player.playerListName(MINI.deserialize(
                            "<dark_gray>[</dark_gray><#FFB703>✦ " + escape(gameTitle) + "</#FFB703><dark_gray>]</dark_gray> "
                                    + flagPrefix + (yourTurn ? "<#51CF66>" : "<#74C0FC>")
                                    + escape(player.getName()) + (yourTurn ? "</#51CF66>" : "</#74C0FC>")));
                }
            }, () -> {});
        }
    }

    /**
     * Clears every listed player; restore timing follows clearPlayer.
     */
    public void clearSession(GameSession session) {
        if (session == null) return;
        for (UUID playerId : session.players()) clearPlayer(playerId);
    }

    public void clearPlayer(UUID playerId) {
        if (playerId == null) return;

        // While the plugin is disabled, tasks are not scheduled. The restore runs inline only if
        // this thread owns the player's region; the map entries are dropped either way.
        if (!plugin.isEnabled()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && Bukkit.isOwnedByCurrentRegion(player)) {
                restoreNow(player);
            }
            activeBossBars.remove(playerId);
            savedTabs.remove(playerId);
            return;
        }

        // While enabled, the restore runs on the player's own scheduler; an offline player only
        // has the stored state discarded.
        scheduler.runForEntity(playerId, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) restoreNow(player);
            else {
                activeBossBars.remove(playerId);
                savedTabs.remove(playerId);
            }
        }, () -> {
            activeBossBars.remove(playerId);
            savedTabs.remove(playerId);
        });
    }

    /**
     * Removes the player's entries while restoring, so a second call for the same player finds
     * nothing and does nothing.
     */
    private void restoreNow(Player player) {
        UUID id = player.getUniqueId();
        BossBar bar = activeBossBars.remove(id);
        if (bar != null) player.hideBossBar(bar);
        TabSnapshot tab = savedTabs.remove(id);
        if (tab != null) {
            // A null saved header or footer is sent as an empty component; the list name is passed
            // back exactly as saved.
            player.sendPlayerListHeaderAndFooter(
                    tab.header() == null ? Component.empty() : tab.header(),
                    tab.footer() == null ? Component.empty() : tab.footer()
            );
            player.playerListName(tab.listName());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Restores directly on the quit event's thread, without going through the scheduler.
        restoreNow(event.getPlayer());
        // Drops the player's dedupe entries so a quick rejoin isn't suppressed by leftover
        // signatures.
        recentToasts.keySet().removeIf(k -> k.playerId().equals(id));
    }

    @Override
    public void close() {
        // Iterates copies because clearPlayer removes from these maps, sometimes inline. A player
        // in both maps is cleared twice; the second call finds little or nothing left.
        for (UUID id : Set.copyOf(activeBossBars.keySet())) clearPlayer(id);
        for (UUID id : Set.copyOf(savedTabs.keySet())) clearPlayer(id);
        // The maps are emptied at once, whether or not the scheduled restores above have run yet.
        activeBossBars.clear();
        savedTabs.clear();
        recentToasts.clear();
    }

    /**
     * Null or blank ids give "GameCraft"; two ids get fixed spellings and the rest are
     * capitalized, for example "tic-tac-toe" becomes "Tic tac toe".
     */
    private static String prettyGameName(String moduleId) {
        if (moduleId == null || moduleId.isBlank()) return "GameCraft";
        return switch (moduleId) {
            case "uno" -> "UNO";
            case "chinese-checkers" -> "Chinese Checkers";
            default -> capitalize(moduleId);
        };
    }

    private static String capitalize(String s) {
        // Only the first character is uppercased, and every hyphen becomes a space.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1).replace('-', ' ');
    }

    private static String escape(String text) {
        return text == null ? "" : MINI.escapeTags(text);
    }

    private record TabSnapshot(Component header, Component footer, Component listName) {
    }

    /**
     * Builds a throwaway advancement through reflection on server internals, grants it, sends it
     * so the client shows a toast, then removes it. The lookups are cached after the first call.
     */
    private static final class OpenToastPacketBridge {
        /**
         * volatile so the fast-path read in initIfNeeded and the supported check see values
         * written under the lock.
         */
        private volatile boolean initialized;
        private volatile boolean supported;

        private Method craftItemAsNmsCopy;
        private Method itemStackTemplateFromNonEmpty;
        private Method paperAdventureAsVanilla;
        private Object emptyVanillaComponent;

        private Class<?> advancementTypeEnum;
        private Constructor<?> displayInfoCtor;
        private Constructor<?> advancementCtor;
        private Object emptyRewards;
        private Map<String, Object> criterionMap;
        private Object requirements;
        private Constructor<?> advancementHolderCtor;
        private Constructor<?> positionedAdvancementCtor;
        private Constructor<?> progressCtor;
        private Method progressUpdate;
        private Method progressGetCriterion;
        private Method criterionProgressGrant;
        private Method identifierFactory;
        private Constructor<?> updatePacketCtor;
        private boolean packetUsesPositioned;

        /**
         * initialized is set before the try block, so a failed lookup is never retried and
         * supported stays false for the life of the bridge.
         */
        private synchronized void initIfNeeded() {
            if (initialized) return;
            initialized = true;
            try {
                // The CraftBukkit package is taken from the running server class, so it works
                // whether or not the package carries a version suffix.
                String cbPkg = Bukkit.getServer().getClass().getPackageName();
                Class<?> craftItemStack = Class.forName(cbPkg + ".inventory.CraftItemStack");
                craftItemAsNmsCopy = craftItemStack.getMethod("asNMSCopy", ItemStack.class);

                Class<?> paperAdventure = Class.forName("io.papermc.paper.adventure.PaperAdventure");
                paperAdventureAsVanilla = paperAdventure.getMethod("asVanilla", Component.class);

                Class<?> nmsComp = Class.forName("net.minecraft.network.chat.Component");
                emptyVanillaComponent = nmsComp.getMethod("empty").invoke(null);

                advancementTypeEnum = Class.forName("net.minecraft.advancements.AdvancementType");
                Class<?> displayInfoClass = Class.forName("net.minecraft.advancements.DisplayInfo");
                Class<?> iconParamType;
                // If ItemStackTemplate exists, the display icon is a template made from the stack;
                // otherwise the icon parameter is the plain item stack, and the template factory
                // stays null.
                try {
                    Class<?> templateClass = Class.forName("net.minecraft.world.item.ItemStackTemplate");
                    Class<?> nmsItemStack = Class.forName("net.minecraft.world.item.ItemStack");
                    itemStackTemplateFromNonEmpty = templateClass.getMethod("fromNonEmptyStack", nmsItemStack);
                    iconParamType = templateClass;
                } catch (ClassNotFoundException ignored) {
                    iconParamType = Class.forName("net.minecraft.world.item.ItemStack");
                }

                // The constructor is looked up with the icon type chosen above, so a mismatch ends
                // in the outer catch and leaves toasts unsupported.
                displayInfoCtor = displayInfoClass.getConstructor(
                        iconParamType, nmsComp, nmsComp,
                        Optional.class,
                        advancementTypeEnum, boolean.class, boolean.class, boolean.class
                );
                Class<?> rewardsClass = Class.forName("net.minecraft.advancements.AdvancementRewards");
                emptyRewards = rewardsClass.getField("EMPTY").get(null);

                Class<?> triggersClass;
                Class<?> criterionClass;
                Class<?> impossibleClass;
                // Trigger and criterion classes are looked up in one package layout and then in
                // the other.
                try {
                    triggersClass = Class.forName("net.minecraft.advancements.triggers.CriteriaTriggers");
                    criterionClass = Class.forName("net.minecraft.advancements.triggers.Criterion");
                    impossibleClass = Class.forName("net.minecraft.advancements.triggers.ImpossibleTrigger$TriggerInstance");
                } catch (ClassNotFoundException ignored) {
                    triggersClass = Class.forName("net.minecraft.advancements.CriteriaTriggers");
                    criterionClass = Class.forName("net.minecraft.advancements.Criterion");
                    impossibleClass = Class.forName("net.minecraft.advancements.critereon.ImpossibleTrigger$TriggerInstance");
                }
                // The single criterion, keyed "x", uses the impossible trigger, so gameplay never
                // completes it; the bridge grants it by hand instead.
                Object impossibleTrigger = triggersClass.getField("IMPOSSIBLE").get(null);
                Object triggerInstance = impossibleClass.getConstructor().newInstance();
                // Takes the first public constructor and expects it to accept the trigger and its
                // instance.
                Constructor<?> critCtor = criterionClass.getConstructors()[0];
                Object criterion = critCtor.newInstance(impossibleTrigger, triggerInstance);
                criterionMap = Map.of("x", criterion);

                Class<?> reqClass = Class.forName("net.minecraft.advancements.AdvancementRequirements");
                // The requirements need all of ["x"], so granting that one criterion completes the
                // advancement.
                requirements = reqClass.getMethod("allOf", Collection.class).invoke(null, List.of("x"));

                Class<?> advClass = Class.forName("net.minecraft.advancements.Advancement");
                advancementCtor = advClass.getConstructor(
                        Optional.class, Optional.class, rewardsClass,
                        Map.class, reqClass, boolean.class
                );
                // Resource ids are resolved as Identifier or, failing that, ResourceLocation; both
                // give the fromNamespaceAndPath factory.
                Class<?> idClass;
                try {
                    idClass = Class.forName("net.minecraft.resources.Identifier");
                } catch (ClassNotFoundException ignored) {
                    idClass = Class.forName("net.minecraft.resources.ResourceLocation");
                }
                identifierFactory = idClass.getMethod("fromNamespaceAndPath", String.class, String.class);

                Class<?> holderClass = Class.forName("net.minecraft.advancements.AdvancementHolder");
                advancementHolderCtor = holderClass.getConstructor(idClass, advClass);

                Class<?> progressClass = Class.forName("net.minecraft.advancements.AdvancementProgress");
                progressCtor = progressClass.getConstructor();
                progressUpdate = progressClass.getMethod("update", reqClass);
                progressGetCriterion = progressClass.getMethod("getCriterion", String.class);
                Class<?> critProgClass = Class.forName("net.minecraft.advancements.CriterionProgress");
                criterionProgressGrant = critProgClass.getMethod("grant");

                Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket");
                // Newer packet layouts wrap each holder in a PositionedAdvancement and take five
                // constructor arguments. If either lookup fails, the first public constructor with
                // at least four parameters is used and holders are sent directly.
                try {
                    Class<?> posClass = Class.forName("net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket$PositionedAdvancement");
                    positionedAdvancementCtor = posClass.getConstructor(holderClass, float.class, float.class);
                    updatePacketCtor = packetClass.getConstructor(
                            boolean.class,
                            Collection.class,
                            Set.class,
                            Map.class,
                            boolean.class
                    );
                    packetUsesPositioned = true;
                } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                    // (boolean reset, Collection<AdvancementHolder>, Set<ResourceLocation>, Map<ResourceLocation, AdvancementProgress>)
                    for (Constructor<?> ctor : packetClass.getConstructors()) {
                        if (ctor.getParameterCount() >= 4) {
                            updatePacketCtor = ctor;
                            break;
                        }
                    }
                    packetUsesPositioned = false;
                }

                // Supported only if every lookup above succeeded and some packet constructor was
                // found.
                supported = updatePacketCtor != null;
            } catch (Throwable ignored) {
                supported = false;
            }
        }

        void sendAdvancementToast(Player player, ItemStack icon, Component text, String frame) {
            initIfNeeded();
            if (!supported) return;
            try {
                // Converts the Bukkit stack, including its item model data, into the server's own
                // item type.
                Object nmsStack = craftItemAsNmsCopy.invoke(null, icon);
                Object displayIcon = itemStackTemplateFromNonEmpty != null
                        ? itemStackTemplateFromNonEmpty.invoke(null, nmsStack)
                        : nmsStack;
                Object vanillaTitle = paperAdventureAsVanilla.invoke(null, text);
                // Frame to advancement type: challenge and victory give CHALLENGE, goal and turn
                // give GOAL, and everything else, including warning and danger, gives TASK.
                String enumName = switch (frame) {
                    case "challenge", "victory" -> "CHALLENGE";
                    case "goal", "turn" -> "GOAL";
                    default -> "TASK";
                };
                Object advType = Enum.valueOf((Class<Enum>) advancementTypeEnum, enumName);
                // Built with the title component, an empty description and no background; the
                // multi-line title text is the whole toast text.
                Object displayInfo = displayInfoCtor.newInstance(
                        displayIcon, vanillaTitle, emptyVanillaComponent,
                        Optional.empty(), advType, true, false, true
                );
                // No parent and no rewards; the shared criterion map and requirements are reused
                // for every toast.
                Object advancement = advancementCtor.newInstance(
                        Optional.empty(), Optional.of(displayInfo),
                        emptyRewards, criterionMap, requirements, false
                );
                // A random path gives each toast its own id, so two toasts in a row are never seen
                // as the same advancement.
                Object id = identifierFactory.invoke(null, "gamecraft", UUID.randomUUID().toString());
                Object holder = advancementHolderCtor.newInstance(id, advancement);
                Object entry = packetUsesPositioned
                        ? positionedAdvancementCtor.newInstance(holder, 0f, 0f)
                        : holder;

                // Progress is sized to the requirements first; getCriterion may return null, and
                // then the grant is skipped and the advancement arrives incomplete.
                Object progress = progressCtor.newInstance();
                progressUpdate.invoke(progress, requirements);
                Object critProg = progressGetCriterion.invoke(progress, "x");
                if (critProg != null) criterionProgressGrant.invoke(critProg);

                // First packet: add the already granted advancement, which shows the toast
                Object grantPkt = updatePacketCtor.getParameterCount() == 5
                        ? updatePacketCtor.newInstance(false, List.of(entry), Set.of(), Map.of(id, progress), true)
                        : updatePacketCtor.newInstance(false, List.of(entry), Set.of(), Map.of(id, progress));
                // Second packet: remove it again so it is not persistently listed
                Object removePkt = updatePacketCtor.getParameterCount() == 5
                        ? updatePacketCtor.newInstance(false, List.of(), Set.of(id), Map.of(), false)
                        : updatePacketCtor.newInstance(false, List.of(), Set.of(id), Map.of());

                // Reaches the server player and its network connection through getHandle and the
                // public connection field.
                Object entityPlayer = player.getClass().getMethod("getHandle").invoke(player);
                Object connection = entityPlayer.getClass().getField("connection").get(entityPlayer);
                // Look up the connection's single-argument send method
                Method send = null;
                // Takes the first public method named send with one parameter; getMethods has no
                // fixed order, so this relies on there being only one such overload.
                for (Method m : connection.getClass().getMethods()) {
                    if (!m.getName().equals("send")) continue;
                    if (m.getParameterCount() != 1) continue;
                    send = m;
                    break;
                }
                // Grant and removal are sent back to back in that order; if no send method is
                // found, neither packet goes out.
                if (send != null) {
                    send.invoke(connection, grantPkt);
                    send.invoke(connection, removePkt);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
