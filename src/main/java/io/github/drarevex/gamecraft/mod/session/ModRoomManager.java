/*
 * Keeps pre-match multiplayer rooms keyed by host id, plus a reverse map from each invited player
 * to the one host whose invite they hold, and turns a full room into a game session. Hosting,
 * inviting, accepting, leaving, timer changes and starting all work on the host's Room, while
 * finding which room a player belongs to scans every room. Most public entry points first drop
 * rooms idle past the expiry window. The two maps are concurrent, and each room's player and
 * invite sets are guarded by synchronizing on that Room. Starting or cancelling a room, or its
 * host quitting, removes the room and clears its outstanding invites, with feedback sent as
 * MiniMessage chat, sounds and board toasts.
 */
package io.github.drarevex.gamecraft.mod.session;

import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.GameSessionManager;
import io.github.drarevex.gamecraft.api.MatchTimerConfig;
import io.github.drarevex.gamecraft.mod.ModPlatform;
import io.github.drarevex.gamecraft.mod.furniture.ModFurnitureManager;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ModRoomManager {
    /**
     * Read-only snapshot of one pending invite; joined is read under the room lock, so it reflects
     * the member count at that moment.
     */
    public record InviteView(UUID hostId, String hostName, String gameId, int joined, int capacity, MatchTimerConfig timerConfig) {}
    public record InviteCandidate(UUID playerId, String name) {}
    /**
     * host is true only when the viewer is the room's host; memberNames is already decorated for
     * display by roomView.
     */
    public record RoomView(UUID hostId, String gameId, int joined, int capacity, boolean host, boolean teamMode,
                           List<String> memberNames, MatchTimerConfig timerConfig) {}
    /**
     * Prepended to every chat line sent through tell and to the clickable invite message.
     */
    public static final String PREFIX = "<dark_gray>[</dark_gray><gradient:#FFB703:#FB8500><bold>✦ GameCraft</bold></gradient><dark_gray>]</dark_gray> ";
    /**
     * A room whose updatedAt is more than 900 seconds old is removed by expireOldRooms.
     */
    private static final long EXPIRY_SECONDS = 900L;

    /**
     * What a room needs from its host besides ModPlatform and the sessions: the match table for
     * the host, tying a temporary table to the started session, taking it away after a failed
     * start, and board toasts.
     */
    public interface Host {
        ModFurnitureManager.GameTablePlacement table(String gameId, UUID hostId);
        void attachTable(GameSession session, UUID furnitureId);
        void removeTable(UUID furnitureId);
        void sendToast(UUID playerId, String iconModel, String titleMini, String subtitleMini, String frame);
    }

    private final ModPlatform platform;
    private final GameSessionManager sessions;
    private final Host host;
    /**
     * At most one room per host; the host id also identifies the room in the invites map.
     */
    private final Map<UUID, Room> byHost = new ConcurrentHashMap<>();
    /**
     * Invitee to host. A put replaces any earlier entry, so a player holds at most one pending
     * invite at a time.
     */
    private final Map<UUID, UUID> invites = new ConcurrentHashMap<>();

    public ModRoomManager(ModPlatform platform, ModSessionManager sessions, ModFurnitureManager furniture, ModBoardService boards) {
        this(platform, sessions, new Host() {
            @Override public ModFurnitureManager.GameTablePlacement table(String gameId, UUID hostId) { return furniture.findOrPlaceGameTableForMatch(gameId, hostId); }
            @Override public void attachTable(GameSession session, UUID furnitureId) { sessions.attachTemporaryFurniture(session.sessionId(), furnitureId); }
            @Override public void removeTable(UUID furnitureId) { furniture.remove(furnitureId); }
            @Override public void sendToast(UUID playerId, String iconModel, String titleMini, String subtitleMini, String frame) {
                boards.sendToast(playerId, iconModel, titleMini, subtitleMini, frame);
            }
        });
    }

    public ModRoomManager(ModPlatform platform, GameSessionManager sessions, Host host) {
        this.platform = platform;
        this.sessions = sessions;
        this.host = host;
    }

    /**
     * Same as the full overload with an unlimited timer.
     */
    public void create(UUID hostId, GameModule module, int seats, String difficulty, boolean teams, int hostSeat) {
        create(hostId, module, seats, difficulty, teams, hostSeat, MatchTimerConfig.unlimited());
    }

    public void create(UUID hostId, GameModule module, int seats, String difficulty, boolean teams, int hostSeat, MatchTimerConfig timerConfig) {
        expireOldRooms();
        // A host may not be in a running session or be a non-host member of another room; already
        // hosting a room is allowed and that room is replaced below.
        if (sessions.getPlayerSession(hostId).isPresent()) throw new IllegalStateException("<#FF6B6B>Finish your current game before hosting another.</#FF6B6B>");
        Room membership = roomFor(hostId);
        if (membership != null && !membership.host.equals(hostId)) throw new IllegalStateException("<#FF6B6B>Leave your current room before hosting another.</#FF6B6B>");
        if (seats < module.minPlayers() || seats > module.maxPlayers()) throw new IllegalArgumentException("<#FF6B6B>Choose between " + module.minPlayers() + " and " + module.maxPlayers() + " players.</#FF6B6B>");
        // Team mode is accepted only for ludo with exactly 4 seats, e.g. ludo with 3 seats and
        // teams on is rejected.
        if (teams && (!module.descriptor().id().equals("ludo") || seats != 4)) throw new IllegalArgumentException("<#FF6B6B>Ludo 2v2 teams require a 4-player room.</#FF6B6B>");
        Room prev = byHost.get(hostId);
        // The previous room goes through remove, which clears its invites; its members get no
        // message. It is replaced only once the new room's settings have passed the checks above.
        if (prev != null) remove(prev);
        // An out-of-range seat falls back silently, e.g. hostSeat 5 in a 4-seat room becomes seat
        // 0.
        if (hostSeat < 0 || hostSeat >= seats) hostSeat = 0;
        // The given timer is re-resolved for this game id with its own timeout behavior; null
        // means unlimited.
        MatchTimerConfig resolvedTimer = timerConfig == null
                ? MatchTimerConfig.unlimited()
                : timerConfig.withTimeoutBehavior(module.descriptor().id(), timerConfig.timeoutBehavior());
        Room room = new Room(hostId, module.descriptor().id(), seats, difficulty, teams, hostSeat, resolvedTimer);
        // The host always counts as the first player, so a new room reports 1/seats.
        synchronized (room) { room.players.add(hostId); }
        byHost.put(hostId, room);
        // 清除房主此前收到的邀请
        UUID pendingHost = invites.remove(hostId);
        // The host's old entry in the reverse map pointed at another room, so that room's invited
        // set is pruned too, keeping both structures in step.
        if (pendingHost != null) {
            Room oldRoom = byHost.get(pendingHost);
            if (oldRoom != null) {
                synchronized (oldRoom) { oldRoom.invited.remove(hostId); }
            }
        }

        tell(hostId, "<gradient:#FFD43B:#FF922B><bold>✦ Room Created!</bold></gradient> <#74C0FC>" + esc(module.descriptor().displayName()) + "</#74C0FC> <dark_gray>•</dark_gray> <#FFD43B>" + seats + " seats</#FFD43B> <dark_gray>•</dark_gray> <#FFD43B>⏱ " + esc(resolvedTimer.summaryLabel(module.descriptor().id())) + "</#FFD43B>");
        tell(hostId, "<#ADB5BD>Configure timer anytime via <#FFD43B>/gc timer</#FFD43B> or the Room Dialog, then invite friends and start!</#ADB5BD>");
        host.sendToast(hostId, "table-" + module.descriptor().id(), "<#FFD43B><bold>★ Room Hosted: " + esc(module.descriptor().displayName()) + "</bold></#FFD43B>", "<#E9ECEF>1/" + seats + " joined • ⏱ " + esc(resolvedTimer.compactRuleLabel()) + "</#E9ECEF>", "info");
    }

    /**
     * Stores the timer, refreshes the expiry clock and announces the change to every current
     * member, including the host.
     */
    public MatchTimerConfig setTimer(UUID hostId, MatchTimerConfig timerConfig) {
        expireOldRooms();
        Room room = requireHostRoom(hostId);
        MatchTimerConfig resolved = timerConfig == null
                ? MatchTimerConfig.unlimited()
                : timerConfig.withTimeoutBehavior(room.gameId, timerConfig.timeoutBehavior());
        List<UUID> members;
        synchronized (room) {
            room.timerConfig = resolved;
            room.updatedAt = Instant.now().getEpochSecond();
            // Members are copied under the lock so chat is sent without holding the room monitor.
            members = List.copyOf(room.players);
        }
        String label = esc(resolved.summaryLabel(room.gameId));
        for (UUID memberId : members) {
            tell(memberId, "<#FFD43B>⏱ Room timer updated:</#FFD43B> <bold><#63E6BE>" + label + "</#63E6BE></bold>");
        }
        return resolved;
    }

    /**
     * A blank behavior keeps the room's current one; a non-blank value that parse turns into null
     * is rejected before the spec is parsed.
     */
    public MatchTimerConfig setTimer(UUID hostId, String specRaw, String behaviorRaw) {
        expireOldRooms();
        Room room = requireHostRoom(hostId);
        MatchTimerConfig.TimeoutBehavior behavior = behaviorRaw == null || behaviorRaw.isBlank()
                ? room.timerConfig.timeoutBehavior()
                : MatchTimerConfig.TimeoutBehavior.parse(behaviorRaw);
        if (behaviorRaw != null && !behaviorRaw.isBlank() && behavior == null) {
            throw new IllegalArgumentException("<#FF6B6B>Unknown timeout behavior '" + esc(behaviorRaw) + "'. Choose eliminate, auto-move, skip-turn, or draw-card.</#FF6B6B>");
        }
        // The parsed config goes through the object overload, which re-resolves it, stores it and
        // notifies members.
        return setTimer(hostId, MatchTimerConfig.parseSpec(room.gameId, specRaw, behavior));
    }

    /**
     * Keeps the current time spec and swaps only the timeout behavior.
     */
    public MatchTimerConfig setTimeoutBehavior(UUID hostId, MatchTimerConfig.TimeoutBehavior behavior) {
        expireOldRooms();
        Room room = requireHostRoom(hostId);
        return setTimer(hostId, room.timerConfig.withTimeoutBehavior(room.gameId, behavior));
    }

    /**
     * Name lookup; a null result is reported as the player being offline.
     */
    public void invite(UUID hostId, String targetName) {
        UUID targetId = platform.findPlayerByName(targetName);
        if (targetId == null) throw new IllegalArgumentException("<#FF6B6B>That player is not online.</#FF6B6B>");
        invite(hostId, targetId);
    }

    /**
     * Checks run in order: caller must host a room, target online, not the host, in no room and in
     * no match.
     */
    public void invite(UUID hostId, UUID targetId) {
        expireOldRooms();
        Room room = requireHostRoom(hostId);
        if (!platform.isOnline(targetId)) throw new IllegalArgumentException("<#FF6B6B>That player is not online.</#FF6B6B>");
        int joinedCount = addInvite(room, hostId, targetId);

        String hostName = platform.playerName(hostId);
        String targetName = platform.playerName(targetId);
        // The timer badge appears only for timed configs.
        String timerBadge = room.timerConfig.isTimed()
                ? " <#FFD43B>[⏱ " + esc(room.timerConfig.compactRuleLabel()) + "]</#FFD43B>"
                : "";
        
        // 向被邀请玩家发送带交互按钮的聊天消息（无需手动输入指令）
        platform.sendClickableChat(
                targetId,
                PREFIX + "<#FFD43B><bold>✉ Game Invite!</bold></#FFD43B> <#4DABF7><bold>" + esc(hostName) + "</bold></#4DABF7> "
                        + "<#E9ECEF>invited you to</#E9ECEF> <#63E6BE><bold>" + esc(title(room.gameId)) + "</bold></#63E6BE>"
                        + timerBadge + " <dark_gray>(" + joinedCount + "/" + room.capacity + ")</dark_gray> ",
                "<bold><#51CF66>[✓ Accept Invite]</#51CF66></bold>",
                "/gc accept " + hostName,
                "<#FFD43B>Click to join " + esc(hostName) + "'s " + esc(title(room.gameId)) + " room (Timer: " + esc(room.timerConfig.summaryLabel(room.gameId)) + ")</#FFD43B>"
        );
        // Sound and toast are sent without an online check, unlike tell.
        platform.playSound(targetId, "minecraft:entity.experience_orb.pickup", 0.7F, 1.3F);
        host.sendToast(targetId, "table-" + room.gameId, "<#FFD43B><bold>✉ Invite from " + esc(hostName) + "</bold></#FFD43B>", "<#63E6BE>" + esc(title(room.gameId)) + " (" + joinedCount + "/" + room.capacity + ") • /gc accept</#63E6BE>", "goal");
        
        // 向房主确认邀请已发送
        tell(hostId, "<#51CF66>✓ Invite sent to</#51CF66> <#4DABF7><bold>" + esc(targetName) + "</bold></#4DABF7><#51CF66>!</#51CF66>");
    }

    /**
     * Records an invite for a player on another server of the network: the same checks after the
     * online one, and no messages (the host's server sends the invite over the proxy); returns how
     * many have joined.
     */
    public int inviteRemote(UUID hostId, UUID targetId) {
        expireOldRooms();
        return addInvite(requireHostRoom(hostId), hostId, targetId);
    }

    private int addInvite(Room room, UUID hostId, UUID targetId) {
        if (targetId.equals(hostId)) throw new IllegalArgumentException("<#ADB5BD>You are already in your room.</#ADB5BD>");
        if (roomFor(targetId) != null) throw new IllegalStateException("<#FF6B6B>That player is already in another room.</#FF6B6B>");
        if (sessions.getPlayerSession(targetId).isPresent()) throw new IllegalStateException("<#FF6B6B>That player is already in a match.</#FF6B6B>");
        
        synchronized (room) {
            // Membership and capacity are checked under the lock because accept can change the
            // player set at the same time.
            if (room.players.contains(targetId)) throw new IllegalArgumentException("<#FFD43B>That player already joined.</#FFD43B>");
            if (room.players.size() >= room.capacity) throw new IllegalStateException("<#FF6B6B>Your room is full.</#FF6B6B>");
            
            // Example: A invites C, then B invites C; invites[C] becomes B and C is dropped from
            // A's invited set, so only B's invite can be accepted.
            UUID prevHost = invites.put(targetId, room.host);
            if (prevHost != null && !prevHost.equals(room.host)) {
                Room oldRoom = byHost.get(prevHost);
                if (oldRoom != null) {
                    synchronized (oldRoom) { oldRoom.invited.remove(targetId); }
                }
            }
            // Re-inviting by the same host just keeps the entry and refreshes updatedAt.
            room.invited.add(targetId);
            room.updatedAt = Instant.now().getEpochSecond();
            // Count captured inside the lock for the messages built afterwards.
            return room.players.size();
        }
    }

    /**
     * A blank host name falls back to the player's pending invite; an unknown name yields a null
     * host, which the UUID overload reports as "no invite".
     */
    public void accept(UUID playerId, String hostName) {
        expireOldRooms();
        UUID hostId = hostName == null || hostName.isBlank() ? invites.get(playerId) : platform.findPlayerByName(hostName);
        accept(playerId, hostId);
    }

    public void accept(UUID playerId, UUID hostId) {
        expireOldRooms();
        // A missing or expired room gives the same message as a missing invite.
        Room room = hostId == null ? null : byHost.get(hostId);
        if (room == null) throw new IllegalStateException("<#FF6B6B>You don't have an active GameCraft invite from that player.</#FF6B6B>");
        if (roomFor(playerId) != null) throw new IllegalStateException("<#FF6B6B>Leave your current room first.</#FF6B6B>");
        if (sessions.getPlayerSession(playerId).isPresent()) throw new IllegalStateException("<#FF6B6B>Leave your current game first.</#FF6B6B>");
        
        int joinedCount;
        synchronized (room) {
            // Membership in the room's invited set is what authorizes the join, not the reverse
            // map alone.
            if (!room.invited.contains(playerId)) throw new IllegalStateException("<#FF6B6B>You don't have an active GameCraft invite from that player.</#FF6B6B>");
            // A full room still consumes the invite so it stops appearing in pendingInvites.
            if (room.players.size() >= room.capacity) {
                room.invited.remove(playerId);
                // The two-argument remove deletes the entry only if it still points at this host,
                // leaving a newer invite from another host untouched.
                invites.remove(playerId, room.host);
                throw new IllegalStateException("<#FF6B6B>That room is already full.</#FF6B6B>");
            }
            
            room.invited.remove(playerId);
            invites.remove(playerId, room.host);
            room.players.add(playerId);
            room.updatedAt = Instant.now().getEpochSecond();
            joinedCount = room.players.size();
        }

        String hostName = platform.playerName(room.host);
        String joinerName = platform.playerName(playerId);

        tell(playerId, "<#51CF66>✓ You joined</#51CF66> <#4DABF7><bold>" + esc(hostName) + "</bold></#4DABF7><#51CF66>'s " + esc(title(room.gameId)) + " room!</#51CF66>");
        host.sendToast(playerId, "table-" + room.gameId, "<#51CF66><bold>✓ Joined " + esc(hostName) + "'s Room</bold></#51CF66>", "<#E9ECEF>" + esc(title(room.gameId)) + " (" + joinedCount + "/" + room.capacity + ")</#E9ECEF>", "goal");
        
        // Host notices are skipped when the host is offline.
        if (platform.isOnline(room.host)) {
            tell(room.host, "<#63E6BE>✦ <bold>" + esc(joinerName) + "</bold> joined your room!</#63E6BE> <#FFD43B>(" + joinedCount + "/" + room.capacity + ")</#FFD43B>");
            platform.playSound(room.host, "minecraft:entity.experience_orb.pickup", 0.7F, 1.3F);
            host.sendToast(room.host, "table-" + room.gameId, "<#63E6BE><bold>✦ " + esc(joinerName) + " Joined!</bold></#63E6BE>", "<#E9ECEF>Room seats: " + joinedCount + "/" + room.capacity + "</#E9ECEF>", "info");
        }
    }

    /**
     * Only non-host members may leave; a host must cancel, which closes the room for everyone.
     */
    public void leave(UUID playerId) {
        expireOldRooms();
        Room room = roomFor(playerId);
        if (room == null) throw new IllegalStateException("<#ADB5BD>You are not in a multiplayer room.</#ADB5BD>");
        if (room.host.equals(playerId)) throw new IllegalStateException("<#FFD43B>Hosts should close their room with /gc cancel.</#FFD43B>");
        int remaining;
        synchronized (room) {
            room.players.remove(playerId);
            remaining = room.players.size();
        }
        tell(playerId, "<#ADB5BD>You left the <#FFD43B>" + esc(title(room.gameId)) + "</#FFD43B> room.</#ADB5BD>");
        if (platform.isOnline(room.host)) tell(room.host, "<#FFD43B>" + esc(platform.playerName(playerId)) + " left your room.</#FFD43B> <dark_gray>(" + remaining + "/" + room.capacity + ")</dark_gray>");
    }

    /**
     * Requires a full room with every member online, then builds seat order, places a table and
     * creates the session.
     */
    public void start(UUID hostId) {
        expireOldRooms();
        Room room = requireHostRoom(hostId);
        List<UUID> ordered;
        synchronized (room) {
            // 校验人数是否达到最大容量要求
            if (room.players.size() < room.capacity) {
                // Example: capacity 4 with 2 players gives "Invite 2 more player(s)".
                throw new IllegalStateException("<#FFD43B>Invite " + (room.capacity - room.players.size()) + " more player(s) before starting.</#FFD43B>");
            }
            for (UUID member : room.players) if (!platform.isOnline(member)) throw new IllegalStateException("<#FF6B6B>All room players must be online.</#FF6B6B>");
            ordered = seatOrder(room);
        }
        // The table is obtained before the session exists; a temporary one is later tied to the
        // session or removed on failure.
        ModFurnitureManager.GameTablePlacement table = host.table(room.gameId, hostId);
        Map<String, String> props = new HashMap<>();
        if (room.teamMode) {
            props.put("team-mode", "true");
        }
        // Timer properties are added after team-mode, so a timer key of the same name would win.
        props.putAll(room.timerConfig.toProperties());
        try {
            GameSession session = sessions.createSession(room.gameId, ordered, room.difficulty, table.origin(), false, room.capacity, props);
            if (table.temporary()) host.attachTable(session, table.furnitureId());
            // The room is removed only after the session is created, so a failed start leaves the
            // room in place to retry.
            remove(room);
            session.broadcastMessage("<#63E6BE>✦ Press <bold><#FFD43B>TAB</#FFD43B></bold> anytime to see every player, computer bot, and live standings!</#63E6BE>");
        } catch (RuntimeException exception) {
            // A temporary table is removed so a failed start leaves no table behind; the cause's
            // message is escaped and wrapped.
            if (table.temporary()) host.removeTable(table.furnitureId());
            throw new IllegalStateException("<#FF6B6B>Couldn't start room: " + esc(exception.getMessage()) + "</#FF6B6B>");
        }
    }

    /**
     * Tells every online member, the host included, then removes the room and its invites; this
     * path runs no expiry sweep.
     */
    public void cancel(UUID hostId) {
        Room room = requireHostRoom(hostId);
        List<UUID> members;
        synchronized (room) { members = List.copyOf(room.players); }
        for (UUID id : members) if (platform.isOnline(id)) tell(id, "<#ADB5BD>The <#FFD43B>" + esc(title(room.gameId)) + "</#FFD43B> room was closed by its host.</#ADB5BD>");
        remove(room);
    }

    /**
     * Returns zero or one invite, since each player maps to a single host; empty if the host is
     * offline or the room no longer lists the player as invited.
     */
    public List<InviteView> pendingInvites(UUID playerId) {
        expireOldRooms();
        UUID hostId = invites.get(playerId);
        Room room = hostId == null ? null : byHost.get(hostId);
        if (room == null || !platform.isOnline(hostId)) return List.of();
        int joinedCount;
        MatchTimerConfig timer;
        synchronized (room) {
            if (!room.invited.contains(playerId)) return List.of();
            joinedCount = room.players.size();
            timer = room.timerConfig;
        }
        return List.of(new InviteView(hostId, platform.playerName(hostId), room.gameId, joinedCount, room.capacity, timer));
    }

    /**
     * Looks up the player as host first, then scans memberships; isHost is true only on the first
     * path, and null means the player is in no room.
     */
    public RoomView roomView(UUID playerId) {
        expireOldRooms();
        Room room = byHost.get(playerId);
        boolean isHost = room != null;
        if (room == null) room = roomFor(playerId);
        if (room == null) return null;
        UUID hostUuid = room.host;
        List<UUID> members;
        MatchTimerConfig timer;
        synchronized (room) {
            members = List.copyOf(room.players);
            timer = room.timerConfig;
        }
        // Offline members show as "offline", the host gets a star and the viewer is marked, e.g. a
        // host named Alex sees "★ You (Alex)".
        List<String> names = members.stream()
                .map(id -> { 
                    String raw = platform.isOnline(id) ? platform.playerName(id) : "offline"; 
                    String star = id.equals(hostUuid) ? "★ " : "";
                    return id.equals(playerId) ? star + "You (" + raw + ")" : star + raw; 
                })
                .toList();
        return new RoomView(room.host, room.gameId, members.size(), room.capacity, isHost, room.teamMode, names, timer);
    }

    /**
     * Lists online players not already in or invited to this room and not in any room or session,
     * sorted case-insensitively by name; players invited by another host still appear.
     */
    public List<InviteCandidate> onlineInviteCandidates(UUID hostId) {
        Room room = requireHostRoom(hostId);
        List<UUID> existing;
        List<UUID> alreadyInvited;
        synchronized (room) {
            existing = List.copyOf(room.players);
            alreadyInvited = List.copyOf(room.invited);
        }
        
        return platform.onlinePlayerIds().stream()
                .filter(id -> !existing.contains(id) && !alreadyInvited.contains(id))
                .filter(id -> roomFor(id) == null && sessions.getPlayerSession(id).isEmpty())
                .map(id -> new InviteCandidate(id, platform.playerName(id)))
                .sorted(Comparator.comparing(InviteCandidate::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Clears the quitter's pending invite, closes a room they host, or drops them from a room they
     * joined.
     */
    public void onPlayerQuit(UUID playerId) {
        UUID pendingHost = invites.remove(playerId);
        if (pendingHost != null) {
            Room oldRoom = byHost.get(pendingHost);
            if (oldRoom != null) {
                synchronized (oldRoom) { oldRoom.invited.remove(playerId); }
            }
        }
        
        Room hosted = byHost.get(playerId);
        if (hosted != null) {
            List<UUID> members;
            synchronized (hosted) { members = List.copyOf(hosted.players); }
            for (UUID member : members) {
                if (!member.equals(playerId) && platform.isOnline(member)) {
                    tell(member, "<#FFD43B>The " + esc(title(hosted.gameId)) + " room closed because the host disconnected.</#FFD43B>");
                }
            }
            remove(hosted);
            // Returning here matters because the host is also in their own players set, so the
            // member branch below would otherwise run.
            return;
        }

        Room memberOf = roomFor(playerId);
        if (memberOf != null) {
            synchronized (memberOf) {
                memberOf.players.remove(playerId);
            }
            if (platform.isOnline(memberOf.host)) {
                tell(memberOf.host, "<#FFD43B>" + esc(platform.playerName(playerId)) + " disconnected and left your room.</#FFD43B>");
            }
        }
    }

    /**
     * Every host action that goes through here refreshes updatedAt, which keeps an active room
     * from expiring.
     */
    private Room requireHostRoom(UUID playerId) {
        Room room = byHost.get(playerId);
        if (room == null) throw new IllegalStateException("<#FFD43B>Host a multiplayer room first with <#63E6BE>/gc play</#63E6BE>.</#FFD43B>");
        room.updatedAt = Instant.now().getEpochSecond();
        return room;
    }

    /**
     * Linear scan over all rooms, locking each one only while checking membership; returns the
     * first match.
     */
    private Room roomFor(UUID playerId) {
        for (Room r : byHost.values()) {
            synchronized (r) {
                if (r.players.contains(playerId)) return r;
            }
        }
        return null;
    }

    /**
     * Fills capacity slots with null, puts the host at hostSeat, then places the others in join
     * order into the first empty slots. Example: capacity 4, hostSeat 2, players H,A,B,C gives
     * [A,B,H,C].
     */
    private List<UUID> seatOrder(Room room) {
        List<UUID> order = new ArrayList<>(room.capacity);
        for (int i = 0; i < room.capacity; i++) order.add(null);
        order.set(room.hostSeat, room.host);
        for (UUID p : room.players) {
            if (p.equals(room.host)) continue;
            int idx = order.indexOf(null);
            if (idx < 0) break;
            order.set(idx, p);
        }
        // List.copyOf rejects nulls, so this relies on start having confirmed the room is full.
        return List.copyOf(order);
    }

    /**
     * Example: a room updated at second 1000 is removed on any sweep at second 1901 or later; the
     * concurrent map tolerates removal during iteration.
     */
    private void expireOldRooms() {
        long now = Instant.now().getEpochSecond();
        for (Room r : byHost.values()) {
            if (now - r.updatedAt > EXPIRY_SECONDS) remove(r);
        }
    }

    /**
     * The two-argument remove leaves a newer room of the same host alone, and invite entries are
     * deleted only while they still point at this host; the players set is left as is.
     */
    private void remove(Room room) {
        byHost.remove(room.host, room);
        synchronized (room) {
            for (UUID inv : room.invited) invites.remove(inv, room.host);
            room.invited.clear();
        }
    }

    /**
     * Null or offline targets are skipped without error.
     */
    private void tell(UUID playerId, String mini) {
        if (playerId != null && platform.isOnline(playerId)) platform.sendChat(playerId, PREFIX + mini);
    }

    /**
     * Two ids get fixed titles; others have their first character upper-cased, e.g. "ludo" becomes
     * "Ludo", and a null or blank id shows "GameCraft".
     */
    public static String title(String id) {
        if (id == null || id.isBlank()) return "GameCraft";
        return switch (id) {
            case "chinese-checkers" -> "Chinese Checkers";
            case "uno" -> "UNO";
            default -> id.substring(0,1).toUpperCase(Locale.ROOT) + id.substring(1);
        };
    }

    /**
     * Null becomes an empty string before escaping, so callers can pass player names or labels
     * without a null check.
     */
    private static String esc(String s) { return MiniMessageParser.escape(s == null ? "" : s); }

    /**
     * Per-room state; both sets are guarded by the Room monitor and keep insertion order, which
     * seatOrder uses as join order, while timerConfig and updatedAt are volatile because they are
     * read outside the lock.
     */
    private static final class Room {
        final UUID host; final String gameId; final int capacity; final String difficulty; final boolean teamMode; final int hostSeat;
        volatile MatchTimerConfig timerConfig;
        final LinkedHashSet<UUID> players = new LinkedHashSet<>();
        final LinkedHashSet<UUID> invited = new LinkedHashSet<>();
        volatile long updatedAt = Instant.now().getEpochSecond();
        Room(UUID host, String gameId, int capacity, String difficulty, boolean teamMode, int hostSeat, MatchTimerConfig timerConfig) {
            this.host = host; this.gameId = gameId; this.capacity = capacity; this.difficulty = difficulty; this.teamMode = teamMode; this.hostSeat = hostSeat;
            this.timerConfig = timerConfig == null ? MatchTimerConfig.unlimited() : timerConfig;
        }
    }
}
