/*
 * Keeps a concurrent set of players whose chat goes only to their match instead of the server.
 * When a match with two or more players starts, every player is added to the set. Then, on each
 * player's entity scheduler, the player is moved into a configured VentureChat channel if one is
 * set, and sent a notice. Match end, quitting, toggling and close undo this. Chat is caught in one
 * of two places: if VentureChat is hooked and a channel name is configured, a reflectively
 * registered VentureChat event handler empties the recipients; otherwise the Paper AsyncChatEvent
 * handler cancels the message. Both paths resend the text to every session member through
 * deliverMatchChat, and a leading global prefix lets a message through to normal chat.
 */
package io.github.drarevex.gamecraft.paper.integration;

import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionState;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.platform.PaperScheduler;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Routes in-match chat into a private channel and tags the game name when a multiplayer
 * match starts. Uses VentureChat's channel API when a channel is configured, otherwise
 * intercepts Paper's async chat event.
 */
public final class MatchChatService implements Listener, AutoCloseable {
    /**
     * Fully qualified VentureChat class names. They are only resolved by reflection through
     * VentureChat's own class loader, so there is no compile-time dependency on VentureChat.
     */
    private static final String VENTURE_EVENT = "mineverse.Aust1n46.chat.api.events.VentureChatEvent";
    private static final String VENTURE_API = "mineverse.Aust1n46.chat.api.MineverseChatAPI";
    private static final String VENTURE_CHANNEL = "mineverse.Aust1n46.chat.channel.ChatChannel";
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final GameCraftPlugin plugin;
    private final PaperScheduler scheduler;
    /**
     * Concurrent because the async chat handler reads it off the main thread while scheduled tasks
     * and commands change it.
     */
    private final Set<UUID> matchChatEnabled = ConcurrentHashMap.newKeySet();
    /**
     * Each player's VentureChat channel from before the first switch, typed Object because the
     * channel class is only known by reflection. putIfAbsent keeps the first value across repeated
     * switches, and restore removes the entry so it is applied at most once.
     */
    private final Map<UUID, Object> savedVentureChannel = new ConcurrentHashMap<>();
    /**
     * Computed once in the constructor; if VentureChat becomes available later, this instance does
     * not pick it up.
     */
    private final boolean ventureChatHooked;

    public MatchChatService(GameCraftPlugin plugin, PaperScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        // The annotated quit and async chat handlers are registered before the reflective
        // VentureChat hook, which registers against this same listener instance.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        this.ventureChatHooked = registerVentureChatHook();
    }

    public boolean isVentureChatHooked() {
        return ventureChatHooked;
    }

    public boolean isAutoChannelEnabled() {
        // Read on every call, so a config reload applies to the next match start; the default is
        // on.
        return plugin.getConfig().getBoolean("chat.auto-match-channel", true);
    }

    public boolean isInMatchChat(UUID playerId) {
        return playerId != null && matchChatEnabled.contains(playerId);
    }

    public void onMultiplayerMatchStart(GameSession session) {
        // Solo sessions (fewer than two players) and a disabled auto channel leave everything
        // unchanged.
        if (!isAutoChannelEnabled() || session == null || session.players().size() < 2) {
            return;
        }
        String gameName = prettyGame(session.moduleId());
        String globalPrefix = plugin.getConfig().getString("chat.global-prefix", "!");
        for (UUID playerId : session.players()) {
            // The player joins the set right away, but the channel switch and notice run later on
            // the player's own scheduler; an offline player stays in the set with no channel
            // change.
            matchChatEnabled.add(playerId);
            scheduler.runForEntity(playerId, () -> {
                Player player = Bukkit.getPlayer(playerId);
                if (player == null || !player.isOnline()) {
                    return;
                }
                switchVentureChatChannel(player);
                if (plugin.luckPerms() != null) {
                    plugin.luckPerms().signalContextUpdate(player);
                }
                // The game name and configured prefix are escaped, so MiniMessage tags in them
                // show up as literal text.
                player.sendMessage(MINI.deserialize(
                        "<dark_gray>[</dark_gray><#63E6BE><bold>✦ Match Chat</bold></#63E6BE><dark_gray>]</dark_gray> "
                                + "<#E9ECEF>Switched to private <#FFD43B>"
                                + MINI.escapeTags(gameName)
                                + "</#FFD43B> match channel. "
                                + "Prefix with <#74C0FC>"
                                + MINI.escapeTags(globalPrefix)
                                + "</#74C0FC> for global chat or use <#74C0FC>/gc chat</#74C0FC> to toggle.</#E9ECEF>"));
            }, () -> {
            });
        }
    }

    public void onMatchEnd(GameSession session) {
        if (session == null) {
            return;
        }
        for (UUID playerId : session.players()) {
            // leaveMatchChat with notify=true returns early for players who were never in match
            // chat and have no saved channel.
            leaveMatchChat(playerId, true);
        }
    }

    /** Returns the new state after toggling. */
    public boolean toggleMatchChat(Player player, Boolean explicitMatchMode) {
        // Runs on the caller's thread, unlike match start and end, which go through the entity
        // scheduler.
        UUID id = player.getUniqueId();
        boolean inMatch = plugin.services().sessions().getPlayerSession(id)
                .filter(s -> s.state() == GameSessionState.IN_PROGRESS && s.players().size() >= 2)
                .isPresent();
        // A player not in an in-progress session of two or more is always taken out of match chat
        // and gets false, whatever explicitMatchMode says.
        if (!inMatch) {
            matchChatEnabled.remove(id);
            restoreVentureChatChannel(player);
            return false;
        }
        // A non-null explicitMatchMode sets the state directly; null flips it. For example, a
        // player already in the set who passes null gets false and is moved back to the saved
        // channel.
        boolean next = explicitMatchMode != null ? explicitMatchMode : !matchChatEnabled.contains(id);
        if (next) {
            matchChatEnabled.add(id);
            switchVentureChatChannel(player);
        } else {
            matchChatEnabled.remove(id);
            restoreVentureChatChannel(player);
        }
        if (plugin.luckPerms() != null) {
            plugin.luckPerms().signalContextUpdate(player);
        }
        return next;
    }

    private void leaveMatchChat(UUID playerId, boolean notify) {
        boolean wasActive = matchChatEnabled.remove(playerId);
        // The early return needs both conditions. A player dropped from the set elsewhere, such as
        // by the chat handlers, while a channel is still saved, still has that channel cleared or
        // restored.
        if (!wasActive && !savedVentureChannel.containsKey(playerId)) {
            return;
        }
        // While the plugin is disabled, no task is scheduled; the saved channel is dropped instead
        // of restored.
        if (!plugin.isEnabled()) {
            savedVentureChannel.remove(playerId);
            return;
        }
        // Restoration runs on the player's entity scheduler. An offline player, or the fallback
        // callback, discards the saved channel so the map does not keep stale entries.
        scheduler.runForEntity(playerId, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                savedVentureChannel.remove(playerId);
                return;
            }
            restoreVentureChatChannel(player);
            if (plugin.luckPerms() != null) {
                plugin.luckPerms().signalContextUpdate(player);
            }
            if (notify) {
                player.sendMessage(MINI.deserialize(
                        "<dark_gray>[</dark_gray><#63E6BE><bold>✦ Match Chat</bold></#63E6BE><dark_gray>]</dark_gray> "
                                + "<#ADB5BD>Match ended — returned to your normal chat channel.</#ADB5BD>"));
            }
        }, () -> savedVentureChannel.remove(playerId));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        matchChatEnabled.remove(id);
        // Restores the saved channel synchronously inside the quit event.
        restoreVentureChatChannel(event.getPlayer());
    }

    /**
     * ignoreCancelled skips messages other listeners have already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        // When VentureChat routes match chat through a dedicated channel, its own event hook does
        // the work. This handler stays out so members do not get the message twice.
        boolean usesDedicatedVentureChannel = ventureChatHooked
                && !plugin.getConfig().getString("chat.venturechat-channel", "").trim().isEmpty();
        if (usesDedicatedVentureChannel) {
            return;
        }
        Player sender = event.getPlayer();
        UUID senderId = sender.getUniqueId();
        if (!matchChatEnabled.contains(senderId)) {
            return;
        }
        GameSession session = plugin.services().sessions().getPlayerSession(senderId)
                .filter(s -> s.state() == GameSessionState.IN_PROGRESS && s.players().size() >= 2)
                .orElse(null);
        // The session has ended or dropped below two players, so the sender is lazily removed from
        // the set and the message goes to normal chat.
        if (session == null) {
            matchChatEnabled.remove(senderId);
            return;
        }
        String raw = PLAIN.serialize(event.message());
        String globalPrefix = plugin.getConfig().getString("chat.global-prefix", "!");
        // The prefix only counts when something follows it. With prefix "!", "!hi" goes to global
        // chat as "hi", while a lone "!" stays match chat. The rewritten message is plain text, so
        // formatting in the original component is lost.
        if (!globalPrefix.isEmpty() && raw.startsWith(globalPrefix) && raw.length() > globalPrefix.length()) {
            event.message(Component.text(raw.substring(globalPrefix.length()).trim()));
            return;
        }
        // Cancelling stops the normal broadcast; deliverMatchChat then sends the plain text to
        // session members, the sender included.
        event.setCancelled(true);
        deliverMatchChat(session, sender, raw);
    }

    @SuppressWarnings("unchecked")
    private boolean registerVentureChatHook() {
        // Returns false, leaving Paper-based routing in charge, if VentureChat is absent or
        // disabled, its event class is missing, or that class is not a Bukkit Event.
        Plugin vc = Bukkit.getPluginManager().getPlugin("VentureChat");
        if (vc == null || !vc.isEnabled()) {
            return false;
        }
        try {
            // Loaded without initialisation from VentureChat's class loader, because this plugin's
            // loader cannot see VentureChat classes.
            Class<?> raw = Class.forName(VENTURE_EVENT, false, vc.getClass().getClassLoader());
            if (!Event.class.isAssignableFrom(raw)) {
                return false;
            }
            Class<? extends Event> eventClass = (Class<? extends Event>) raw;
            EventExecutor executor = (ignored, ev) -> handleVentureChatEvent(ev);
            // HIGHEST priority and ignoreCancelled=false: the handler runs late and also sees
            // events already cancelled.
            Bukkit.getPluginManager().registerEvent(
                    eventClass,
                    this,
                    EventPriority.HIGHEST,
                    executor,
                    plugin,
                    false);
            plugin.getLogger().info("VentureChat detected; GameCraft match chat channel hooks enabled.");
            return true;
        } catch (ReflectiveOperationException | IllegalArgumentException ex) {
            plugin.getLogger().warning("VentureChat was detected, but match chat hook could not be registered: " + ex.getMessage());
            return false;
        }
    }

    private void handleVentureChatEvent(Event event) {
        // Only active when a channel name is configured; without one, the Paper handler does the
        // routing.
        if (plugin.getConfig().getString("chat.venturechat-channel", "").trim().isEmpty()) {
            return;
        }
        // Every VentureChat access below is reflective. Any failure is logged at FINE level and
        // the message carries on through VentureChat normally.
        try {
            Object mcp = event.getClass().getMethod("getMineverseChatPlayer").invoke(event);
            if (mcp == null) {
                return;
            }
            UUID senderId = (UUID) mcp.getClass().getMethod("getUUID").invoke(mcp);
            if (!matchChatEnabled.contains(senderId)) {
                return;
            }
            GameSession session = plugin.services().sessions().getPlayerSession(senderId)
                    .filter(s -> s.state() == GameSessionState.IN_PROGRESS && s.players().size() >= 2)
                    .orElse(null);
            if (session == null) {
                matchChatEnabled.remove(senderId);
                return;
            }
            String rawChat = String.valueOf(event.getClass().getMethod("getChat").invoke(event));
            // Strips section-sign formatting codes so the prefix check and the resent text work on
            // plain characters.
            String stripped = rawChat.replaceAll("§[0-9A-FK-ORa-fk-or]", "").trim();
            String globalPrefix = plugin.getConfig().getString("chat.global-prefix", "!");
            // A global-prefixed message returns untouched and keeps its prefix, unlike the Paper
            // path, which removes it.
            if (!globalPrefix.isEmpty() && stripped.startsWith(globalPrefix) && stripped.length() > globalPrefix.length()) {
                return;
            }
            // The message is held back from normal delivery by emptying the event's recipient set;
            // the event itself is not cancelled.
            Set<Player> recipients = (Set<Player>) event.getClass().getMethod("getRecipients").invoke(event);
            if (recipients != null) {
                recipients.clear();
            }
            Player sender = Bukkit.getPlayer(senderId);
            if (sender != null) {
                deliverMatchChat(session, sender, stripped);
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            plugin.getLogger().fine("VentureChat match-channel intercept skipped: " + ex.getMessage());
        }
    }

    /** Moves the player into the configured VentureChat channel, remembering the previous one. */
    private void switchVentureChatChannel(Player player) {
        if (!ventureChatHooked || player == null) {
            return;
        }
        // The channel name is read on each call, so an empty value turns switching off without a
        // restart.
        String channelName = plugin.getConfig().getString("chat.venturechat-channel", "").trim();
        if (channelName.isEmpty()) {
            return;
        }
        Plugin vc = Bukkit.getPluginManager().getPlugin("VentureChat");
        if (vc == null || !vc.isEnabled()) {
            return;
        }
        try {
            ClassLoader cl = vc.getClass().getClassLoader();
            Class<?> apiClass = Class.forName(VENTURE_API, false, cl);
            Class<?> chClass = Class.forName(VENTURE_CHANNEL, false, cl);
            // An unknown channel name leaves the player where they are, and nothing is saved.
            Object targetChannel = chClass.getMethod("getChannel", String.class).invoke(null, channelName);
            if (targetChannel == null) {
                return;
            }
            Object mcp = apiClass.getMethod("getOnlineMineverseChatPlayer", Player.class)
                    .invoke(null, player);
            if (mcp == null) {
                return;
            }
            Object previous = mcp.getClass().getMethod("getCurrentChannel").invoke(mcp);
            if (previous != null) {
                // putIfAbsent keeps the first channel seen. If both match start and a toggle
                // switch the player, the saved value is still the channel from before the match,
                // not the match channel.
                savedVentureChannel.putIfAbsent(player.getUniqueId(), previous);
            }
            // The channel's own name from getName is passed to addListening so the player also
            // hears the channel, and then it becomes the current channel.
            String realName = String.valueOf(chClass.getMethod("getName").invoke(targetChannel));
            mcp.getClass().getMethod("addListening", String.class).invoke(mcp, realName);
            mcp.getClass().getMethod("setCurrentChannel", chClass).invoke(mcp, targetChannel);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // VentureChat API mismatch; leave the channel unchanged.
        }
    }

    private void restoreVentureChatChannel(Player player) {
        if (player == null) {
            return;
        }
        // The entry is removed before any other check, so it never lingers even when VentureChat
        // is unhooked or gone; each save is restored at most once.
        Object previous = savedVentureChannel.remove(player.getUniqueId());
        if (!ventureChatHooked || previous == null) {
            return;
        }
        Plugin vc = Bukkit.getPluginManager().getPlugin("VentureChat");
        if (vc == null || !vc.isEnabled()) {
            return;
        }
        try {
            ClassLoader cl = vc.getClass().getClassLoader();
            Class<?> apiClass = Class.forName(VENTURE_API, false, cl);
            Class<?> chClass = Class.forName(VENTURE_CHANNEL, false, cl);
            Object mcp = apiClass.getMethod("getOnlineMineverseChatPlayer", Player.class)
                    .invoke(null, player);
            // isInstance skips a saved value that is not an instance of the channel class
            // VentureChat currently has loaded.
            if (mcp != null && chClass.isInstance(previous)) {
                mcp.getClass().getMethod("setCurrentChannel", chClass).invoke(mcp, previous);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // VentureChat API mismatch; leave the channel as is.
        }
    }

    /**
     * Builds one component per member because the flag service may format the sender's name
     * differently for each viewer. Without the flag service, the escaped plain name is used.
     */
    private void deliverMatchChat(GameSession session, Player sender, String plainMessage) {
        String gameName = prettyGame(session.moduleId());
        for (UUID memberId : session.players()) {
            String flaggedSender = plugin.flagService() != null
                    ? plugin.flagService().formatPlayerMiniForViewer(
                    sender.getUniqueId(), sender.getName(), memberId)
                    : MINI.escapeTags(sender.getName());
            // The message text is escaped, so tags a player types are shown literally instead of
            // styling the line.
            Component formatted = MINI.deserialize(
                    "<dark_gray>[</dark_gray><#63E6BE><bold>✦ " + MINI.escapeTags(gameName)
                            + "</bold></#63E6BE><dark_gray>]</dark_gray> "
                            + flaggedSender
                            + "<dark_gray>:</dark_gray> <#F8F9FA>"
                            + MINI.escapeTags(plainMessage)
                            + "</#F8F9FA>");
            // Each member gets the message on their own entity scheduler, and offline members are
            // skipped.
            scheduler.runForEntity(memberId, () -> {
                Player target = Bukkit.getPlayer(memberId);
                if (target != null && target.isOnline()) {
                    target.sendMessage(formatted);
                }
            }, () -> {
            });
        }
    }

    /**
     * Blank or null ids give "Match", and two ids have fixed names. Otherwise the first character
     * is upper-cased and hyphens become spaces, so "tic-tac-toe" becomes "Tic tac toe". The switch
     * matches in lower case, but the default keeps the original casing of the rest.
     */
    private static String prettyGame(String moduleId) {
        if (moduleId == null || moduleId.isBlank()) {
            return "Match";
        }
        return switch (moduleId.toLowerCase(Locale.ROOT)) {
            case "uno" -> "UNO";
            case "chinese-checkers" -> "Chinese Checkers";
            default -> Character.toUpperCase(moduleId.charAt(0)) + moduleId.substring(1).replace('-', ' ');
        };
    }

    @Override
    public void close() {
        // Iterates a snapshot of the concurrent set. Only online players still in the set get
        // their channel restored; saved channels for everyone else are dropped by the clears
        // below.
        for (UUID id : Set.copyOf(matchChatEnabled)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                restoreVentureChatChannel(p);
            }
        }
        matchChatEnabled.clear();
        savedVentureChannel.clear();
    }
}
