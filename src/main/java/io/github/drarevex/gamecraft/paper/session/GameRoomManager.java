/*
 * Paper multiplayer rooms. The rules and texts (hosting, inviting, accepting, leaving, the timer,
 * starting, cancelling, expiry) are ModRoomManager's; this class hands it a view of the server that
 * answers its player calls (names, chat, clickable invites, sounds), the match table from
 * FurnitureManager, the sessions of GameSessionManagerImpl and toasts through MatchHudService.
 * On top it adds what a Paper network needs: a name that is not on this server but on another
 * server behind the proxy gets a cross-server invite, accepting such a host asks the proxy to move
 * the player there, and a player the proxy moved here takes the seat. New rooms are announced
 * through DiscordSRV, show prints the room or the invitations as chat (for clients without
 * dialogs), and a host quitting closes the room.
 */
package io.github.drarevex.gamecraft.paper.session;

import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.MatchTimerConfig;
import io.github.drarevex.gamecraft.mod.ModPlatform;
import io.github.drarevex.gamecraft.mod.furniture.ModFurnitureManager;
import io.github.drarevex.gamecraft.mod.session.ModRoomManager;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.furniture.FurnitureManager;
import io.github.drarevex.gamecraft.paper.proxy.ProxyMessagingService;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class GameRoomManager implements Listener {
    public record InviteView(UUID hostId, String hostName, String gameId, int joined, int capacity, MatchTimerConfig timerConfig) {}
    /** remoteServer is null for a player on this server, else the network server they are on. */
    public record InviteCandidate(UUID playerId, String name, String remoteServer) {
        public InviteCandidate {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(name, "name");
        }
    }
    public record RoomView(UUID hostId, String gameId, int joined, int capacity, boolean host, boolean teamMode,
                           List<String> memberNames, MatchTimerConfig timerConfig) {}

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final GameCraftPlugin plugin;
    private final GameSessionManagerImpl sessions;
    private final ModRoomManager rooms;

    public GameRoomManager(GameCraftPlugin plugin, GameSessionManagerImpl sessions) {
        this.plugin = plugin;
        this.sessions = sessions;
        Object host = Proxy.newProxyInstance(ModPlatform.class.getClassLoader(),
                new Class<?>[]{ModPlatform.class, ModRoomManager.Host.class}, (proxy, method, args) -> host(method, args));
        this.rooms = new ModRoomManager((ModPlatform) host, sessions, (ModRoomManager.Host) host);
    }

    /** The server side of each ModPlatform and Host call ModRoomManager makes. */
    private Object host(Method method, Object[] a) {
        Player p = a != null && a[0] instanceof UUID id ? Bukkit.getPlayer(id) : null;
        switch (method.getName()) {
            case "isOnline" -> { return p != null; }
            case "playerName" -> { return p == null ? null : p.getName(); }
            case "findPlayerByName" -> {
                Player named = Bukkit.getPlayerExact((String) a[0]);
                return named == null ? null : named.getUniqueId();
            }
            case "onlinePlayerIds" -> { return Bukkit.getOnlinePlayers().stream().map(Player::getUniqueId).toList(); }
            case "sendChat" -> { if (p != null) p.sendMessage(MINI.deserialize((String) a[1])); }
            case "sendClickableChat" -> { if (p != null) clickable(p, (String) a[1], (String) a[2], (String) a[3], (String) a[4]); }
            case "playSound" -> { if (p != null) p.playSound(PaperGameSession.sound((String) a[1], (float) a[2], (float) a[3])); }
            case "sendToast" -> { if (plugin.hudService() != null) plugin.hudService().sendToast((UUID) a[0], (String) a[1], (String) a[2], (String) a[3], (String) a[4]); }
            case "table" -> {
                FurnitureManager.GameTablePlacement t = plugin.furniture().findOrPlaceGameTableForMatch((String) a[0], Bukkit.getPlayer((UUID) a[1]));
                return new ModFurnitureManager.GameTablePlacement(t.furnitureId(), t.origin(), t.temporary());
            }
            case "attachTable" -> sessions.removeFurnitureWhenSessionEnds((GameSession) a[0], (UUID) a[1]);
            case "removeTable" -> sessions.removeTemporaryFurnitureIfUnused((UUID) a[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        }
        return null;
    }

    private static void clickable(Player player, String line, String button, String command, String tooltip) {
        player.sendMessage(MINI.deserialize(line).append(MINI.deserialize(button)
                .clickEvent(ClickEvent.runCommand(command)).hoverEvent(HoverEvent.showText(MINI.deserialize(tooltip)))));
    }

    private static void tell(Player player, String mini) { player.sendMessage(MINI.deserialize(ModRoomManager.PREFIX + mini)); }

    private static String esc(String text) { return MINI.escapeTags(text == null ? "" : text); }

    public void create(Player host, GameModule module, int seats, String difficulty, boolean teams, int hostSeat) {
        create(host, module, seats, difficulty, teams, hostSeat, MatchTimerConfig.unlimited());
    }

    public void create(Player host, GameModule module, int seats, String difficulty, boolean teams, int hostSeat, MatchTimerConfig timerConfig) {
        rooms.create(host.getUniqueId(), module, seats, difficulty, teams, hostSeat, timerConfig);
        if (plugin.discordSrv() != null) plugin.discordSrv().announceRoomCreated(host, module.descriptor().id(), seats);
    }

    /** A name on this server is invited here; a name only the proxy knows gets a cross-server invite. */
    public void invite(Player host, String targetName) {
        ProxyMessagingService.NetworkPlayer remote = Bukkit.getPlayerExact(targetName) == null ? remotePlayer(targetName) : null;
        if (remote == null) {
            rooms.invite(host.getUniqueId(), targetName);
            return;
        }
        int joined = rooms.inviteRemote(host.getUniqueId(), remote.playerId());
        ModRoomManager.RoomView room = rooms.roomView(host.getUniqueId());
        if (!plugin.proxyService().sendCrossServerInvite(host, remote.name(), room.gameId(), joined, room.capacity())) {
            throw new IllegalArgumentException("<#FF6B6B>That player is not online.</#FF6B6B>");
        }
        tell(host, "<#51CF66>✓ Invite sent to</#51CF66> <#4DABF7><bold>" + esc(remote.name()) + "</bold></#4DABF7> <dark_gray>("
                + esc(remote.server()) + ")</dark_gray><#51CF66>!</#51CF66>");
    }

    public void invite(Player host, UUID targetId) { rooms.invite(host.getUniqueId(), targetId); }

    /**
     * True when the player joined a room here; false when the host is on another server and the
     * proxy was asked to move the player there.
     */
    public boolean accept(Player player, String hostName) {
        ProxyMessagingService.NetworkPlayer remote = hostName == null || hostName.isBlank() || Bukkit.getPlayerExact(hostName) != null
                ? null : remotePlayer(hostName);
        if (remote != null && plugin.proxyService().requestCrossServerAccept(player, remote.name())) {
            tell(player, "<#74C0FC>Joining <bold>" + esc(remote.name()) + "</bold>'s room on " + esc(remote.server()) + "…</#74C0FC>");
            return false;
        }
        rooms.accept(player.getUniqueId(), hostName);
        return true;
    }

    public void accept(Player player, UUID hostId) { rooms.accept(player.getUniqueId(), hostId); }

    /** The proxy moved the player here after they accepted the host's cross-server invite. */
    public void acceptTransferredPlayer(Player player, UUID hostId) {
        try {
            rooms.accept(player.getUniqueId(), hostId);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            tell(player, exception.getMessage());
        }
    }

    public void leave(Player player) { rooms.leave(player.getUniqueId()); }

    public void start(Player host) { rooms.start(host.getUniqueId()); }

    public void cancel(Player host) { rooms.cancel(host.getUniqueId()); }

    public MatchTimerConfig setTimer(Player host, MatchTimerConfig timerConfig) { return rooms.setTimer(host.getUniqueId(), timerConfig); }

    public MatchTimerConfig setTimer(Player host, String specRaw, String behaviorRaw) { return rooms.setTimer(host.getUniqueId(), specRaw, behaviorRaw); }

    public MatchTimerConfig setTimeoutBehavior(Player host, MatchTimerConfig.TimeoutBehavior behavior) {
        return rooms.setTimeoutBehavior(host.getUniqueId(), behavior);
    }

    public List<InviteView> pendingInvites(Player player) {
        return rooms.pendingInvites(player.getUniqueId()).stream()
                .map(v -> new InviteView(v.hostId(), v.hostName(), v.gameId(), v.joined(), v.capacity(), v.timerConfig())).toList();
    }

    /** Null when the player is in no room. */
    public RoomView roomView(Player player) {
        ModRoomManager.RoomView v = rooms.roomView(player.getUniqueId());
        return v == null ? null : new RoomView(v.hostId(), v.gameId(), v.joined(), v.capacity(), v.host(), v.teamMode(), v.memberNames(), v.timerConfig());
    }

    /** Players here who can be invited, then players on other servers not yet invited to this room. */
    public List<InviteCandidate> onlineInviteCandidates(Player host) {
        UUID hostId = host.getUniqueId();
        List<InviteCandidate> out = new ArrayList<>();
        rooms.onlineInviteCandidates(hostId).forEach(c -> out.add(new InviteCandidate(c.playerId(), c.name(), null)));
        if (plugin.proxyService() != null) {
            plugin.proxyService().remotePlayers().stream()
                    .filter(np -> rooms.pendingInvites(np.playerId()).stream().noneMatch(v -> v.hostId().equals(hostId)))
                    .sorted(Comparator.comparing(ProxyMessagingService.NetworkPlayer::name, String.CASE_INSENSITIVE_ORDER))
                    .forEach(np -> out.add(new InviteCandidate(np.playerId(), np.name(), np.server())));
        }
        return out;
    }

    /** The room (or else the pending invitations) as chat lines, for clients that cannot show dialogs. */
    public void show(Player player) {
        RoomView room = roomView(player);
        if (room != null) {
            tell(player, "<#63E6BE><bold>" + esc(ModRoomManager.title(room.gameId())) + "</bold></#63E6BE> <dark_gray>•</dark_gray> <#FFD43B>"
                    + room.joined() + "/" + room.capacity() + " seats</#FFD43B>" + (room.teamMode() ? " <dark_gray>•</dark_gray> <#E599F7>2v2</#E599F7>" : ""));
            tell(player, "<#ADB5BD>Players:</#ADB5BD> <#E9ECEF>" + esc(String.join(", ", room.memberNames())) + "</#E9ECEF>");
            tell(player, "<#ADB5BD>Timer:</#ADB5BD> <#FFD43B>⏱ " + esc(room.timerConfig().summaryLabel(room.gameId())) + "</#FFD43B>");
            tell(player, room.host()
                    ? "<gray>Invite with <yellow>/gc invite \\<player></yellow>, set the clock with <yellow>/gc timer</yellow>, then <yellow>/gc start</yellow> or close it with <yellow>/gc cancel</yellow>.</gray>"
                    : "<gray>Waiting for the host to start the match.</gray>");
            return;
        }
        List<InviteView> invites = pendingInvites(player);
        if (invites.isEmpty()) {
            tell(player, "<#ADB5BD>You are not in a multiplayer room and have no pending invitations.</#ADB5BD> <gray>Host one with <yellow>/gc play</yellow>.</gray>");
        }
        for (InviteView invite : invites) {
            clickable(player, ModRoomManager.PREFIX + "<#FFD43B>✉</#FFD43B> <#4DABF7><bold>" + esc(invite.hostName()) + "</bold></#4DABF7><#E9ECEF>'s "
                            + esc(ModRoomManager.title(invite.gameId())) + " room</#E9ECEF> <dark_gray>(" + invite.joined() + "/" + invite.capacity() + ")</dark_gray> ",
                    "<bold><#51CF66>[✓ Accept Invite]</#51CF66></bold>", "/gc accept " + invite.hostName(),
                    "<#FFD43B>Timer: " + esc(invite.timerConfig().summaryLabel(invite.gameId())) + "</#FFD43B>");
        }
    }

    /** A host quitting closes their room; a member quitting leaves it; a pending invite is dropped. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) { rooms.onPlayerQuit(event.getPlayer().getUniqueId()); }

    private ProxyMessagingService.NetworkPlayer remotePlayer(String name) {
        if (plugin.proxyService() == null) return null;
        return plugin.proxyService().remotePlayers().stream().filter(np -> np.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
