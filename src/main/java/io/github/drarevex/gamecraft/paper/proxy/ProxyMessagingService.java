/*
 * Bridges this Paper server to a proxy over one plugin-messaging channel, exchanging JSON text in
 * length-prefixed packets. When the configured proxy type is recognised, the constructor registers
 * both channel directions, a join listener and a repeating heartbeat. Outgoing invites, accept
 * requests and heartbeats are sent through an online player, because Bukkit plugin messages travel
 * on a player connection. Incoming network_state packets replace the cached remote players and the
 * network game count. Incoming cross_accept packets either seat the invitee at once or park a
 * short-lived pending seat, which the join handler later uses. close clears both maps and
 * unregisters the channels.
 */
package io.github.drarevex.gamecraft.paper.proxy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.platform.PaperScheduler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class ProxyMessagingService implements PluginMessageListener, Listener, AutoCloseable {
    public static final String CHANNEL = "gamecraft:proxy";
    /**
     * On receipt, packets whose protocol field differs from this value are dropped.
     */
    public static final int PROTOCOL = 1;

    private final GameCraftPlugin plugin;
    private final PaperScheduler scheduler;
    private final String proxyType;
    public record NetworkPlayer(UUID playerId, String name, String server) {}
    /**
     * expiresAt is in epoch seconds and is compared against Instant.now().getEpochSecond().
     */
    private record PendingTransferSeat(UUID hostId, long expiresAt) {}

    /**
     * Both maps are concurrent because the message handler, the join handler and remotePlayers all
     * touch them.
     */
    private final Map<UUID, NetworkPlayer> networkPlayers = new ConcurrentHashMap<>();
    private final Map<UUID, PendingTransferSeat> pendingSeats = new ConcurrentHashMap<>();
    /**
     * Holds the last totalActiveGames value the proxy reported; it stays zero until the first
     * network_state packet arrives.
     */
    private volatile int networkActiveGames;

    public ProxyMessagingService(GameCraftPlugin plugin, PaperScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        // A missing key defaults to "none", which disables the bridge; trimming and lower-casing
        // let " Velocity " match "velocity".
        this.proxyType = plugin.getConfig().getString("proxy.type", "none").trim().toLowerCase(Locale.ROOT);
        if (isEnabled()) {
            Messenger messenger = Bukkit.getMessenger();
            messenger.registerOutgoingPluginChannel(plugin, CHANNEL);
            messenger.registerIncomingPluginChannel(plugin, CHANNEL, this);
            Bukkit.getPluginManager().registerEvents(this, plugin);
            // The first heartbeat runs after 60 ticks and then repeats every 200 ticks, which is 3
            // s and then 10 s at 20 ticks per second.
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, task -> sendHeartbeat(), 60L, 200L);
            plugin.getLogger().info("GameCraft proxy bridge enabled (" + proxyType + ").");
        }
    }

    public boolean isEnabled() {
        return proxyType.equals("velocity") || proxyType.equals("bungeecord")
                || proxyType.equals("bungee") || proxyType.equals("waterfall");
    }

    public String proxyType() { return proxyType; }

    public int networkActiveGames() {
        // When enabled, this returns the larger of the proxy total and the local count, so a stale
        // proxy figure never under-reports local games; a proxy value of 2 with 3 local sessions
        // gives 3.
        return isEnabled() ? Math.max(networkActiveGames, plugin.services().sessions().getActiveSessions().size())
                : plugin.services().sessions().getActiveSessions().size();
    }

    /** Players known from proxy state packets who are not online on this server. */
    public List<NetworkPlayer> remotePlayers() {
        if (!isEnabled()) return List.of();
        List<NetworkPlayer> out = new ArrayList<>();
        for (NetworkPlayer np : networkPlayers.values()) {
            // A null result from getPlayer means the player is not online here, so only players on
            // other servers are returned.
            if (Bukkit.getPlayer(np.playerId()) == null) out.add(np);
        }
        return out;
    }

    public boolean sendCrossServerInvite(Player host, String targetName, String gameId, int joined, int capacity) {
        // The result is false when the bridge is disabled, the host is null or encoding fails;
        // true only means the packet was handed to the host's connection.
        if (!isEnabled() || host == null) return false;
        JsonObject packet = new JsonObject();
        packet.addProperty("protocol", PROTOCOL);
        packet.addProperty("kind", "cross_invite");
        packet.addProperty("hostId", host.getUniqueId().toString());
        packet.addProperty("hostName", host.getName());
        packet.addProperty("targetName", targetName);
        packet.addProperty("gameId", gameId);
        packet.addProperty("joined", joined);
        packet.addProperty("capacity", capacity);
        return sendViaPlayer(host, packet);
    }

    public boolean requestCrossServerAccept(Player player, String hostName) {
        if (!isEnabled() || player == null) return false;
        JsonObject packet = new JsonObject();
        packet.addProperty("protocol", PROTOCOL);
        packet.addProperty("kind", "cross_accept_request");
        packet.addProperty("playerId", player.getUniqueId().toString());
        // A null hostName is sent as an empty string so the field is always present.
        packet.addProperty("hostName", hostName == null ? "" : hostName);
        return sendViaPlayer(player, packet);
    }

    public void sendHeartbeat() { if (!isEnabled()) return;
        // Any online player can carry the packet; with nobody online the heartbeat is skipped
        // until a join schedules one.
        Player carrier = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (carrier == null) return;
        JsonObject packet = new JsonObject();
        packet.addProperty("protocol", PROTOCOL);
        packet.addProperty("kind", "heartbeat");
        packet.addProperty("activeGames", plugin.services().sessions().getActiveSessions().size());
        // A null module manager is reported as zero loaded modules.
        packet.addProperty("loadedModules", plugin.moduleManager() == null ? 0 : plugin.moduleManager().loadedModules().size());
        sendViaPlayer(carrier, packet);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel) || !isEnabled()) return;
        JsonObject packet = decodePacket(message);
        if (packet == null) return;
        try {
            // getAsInt throws on non-numeric values; the outer catch swallows that, so malformed
            // packets are silently ignored.
            if (!packet.has("protocol") || packet.get("protocol").getAsInt() != PROTOCOL) return;
            String kind = packet.has("kind") ? packet.get("kind").getAsString() : "";
            switch (kind) {
                case "network_state" -> {
                    if (packet.has("totalActiveGames")) {
                        this.networkActiveGames = packet.get("totalActiveGames").getAsInt();
                    }
                    if (packet.has("players") && packet.get("players").isJsonArray()) {
                        // Entries with a missing uuid or name, or an unparsable UUID, are skipped
                        // one by one; the cached map is replaced only after the whole array is
                        // read, new entries first and then the stale ones dropped, so a reader
                        // never sees it empty in between.
                        Map<UUID, NetworkPlayer> fresh = new ConcurrentHashMap<>();
                        for (var el : packet.getAsJsonArray("players")) {
                            if (!el.isJsonObject()) continue;
                            JsonObject obj = el.getAsJsonObject();
                            try {
                                UUID id = UUID.fromString(obj.get("uuid").getAsString());
                                String name = obj.get("name").getAsString();
                                String srv = obj.has("server") ? obj.get("server").getAsString() : "";
                                fresh.put(id, new NetworkPlayer(id, name, srv));
                            } catch (RuntimeException ignored) {
                            }
                        }
                        this.networkPlayers.putAll(fresh);
                        this.networkPlayers.keySet().retainAll(fresh.keySet());
                    }
                }
                case "cross_accept" -> {
                    // Missing or malformed ids throw here and end handling through the outer
                    // catch.
                    UUID hostId = UUID.fromString(packet.get("hostId").getAsString());
                    UUID inviteeId = UUID.fromString(packet.get("inviteeId").getAsString());
                    Player invitee = Bukkit.getPlayer(inviteeId);
                    if (invitee != null && invitee.isOnline()) {
                        // The player is looked up again inside the entity task because they may
                        // leave between scheduling and running; the retired callback does nothing.
                        scheduler.runForEntity(inviteeId, () -> {
                            Player p = Bukkit.getPlayer(inviteeId);
                            if (p != null && p.isOnline()) {
                                plugin.roomManager().acceptTransferredPlayer(p, hostId);
                            }
                        }, () -> {});
                    } else {
                        // When the invitee is not here yet, expired seats are pruned first, then a
                        // seat is held for 20 seconds, replacing any earlier seat for the same
                        // invitee.
                        long now = Instant.now().getEpochSecond();
                        pendingSeats.entrySet().removeIf(e -> now > e.getValue().expiresAt());
                        pendingSeats.put(inviteeId, new PendingTransferSeat(hostId, now + 20L));
                    }
                }
                default -> { /* ignore */ }
            }
        } catch (RuntimeException ignored) {
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!isEnabled()) return;
        Player joined = event.getPlayer();
        // remove makes each seat usable at most once; an expired seat is consumed and dropped, so
        // a seat with expiresAt 120 is ignored on a join at second 121.
        PendingTransferSeat pending = pendingSeats.remove(joined.getUniqueId());
        if (pending != null && Instant.now().getEpochSecond() <= pending.expiresAt()) {
            scheduler.runForEntity(joined.getUniqueId(), () -> {
                if (joined.isOnline()) {
                    plugin.roomManager().acceptTransferredPlayer(joined, pending.hostId());
                }
            }, () -> {});
        }
        // Every join triggers a heartbeat, so the proxy gets this server's state as soon as a
        // carrier exists.
        scheduler.runForEntity(joined.getUniqueId(), this::sendHeartbeat, () -> {});
    }

    private boolean sendViaPlayer(Player carrier, JsonObject packet) {
        byte[] encoded = encodePacket(packet);
        // A packet that fails to encode is not sent, and the caller sees false.
        if (encoded == null) return false;
        carrier.sendPluginMessage(plugin, CHANNEL, encoded);
        return true;
    }

    public static byte[] encodePacket(JsonObject json) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(raw)) {
                // writeUTF writes a two-byte length followed by modified UTF-8; text longer than
                // 65535 encoded bytes raises an IOException, which turns into null.
                out.writeUTF(json.toString());
            }
            return raw.toByteArray();
        } catch (IOException ignored) {
            return null;
        }
    }

    public static JsonObject decodePacket(byte[] bytes) {
        // Null, empty or oversized payloads over 16384 bytes are rejected before any parsing.
        if (bytes == null || bytes.length == 0 || bytes.length > 16384) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            JsonElement parsed = JsonParser.parseString(in.readUTF());
            // Valid JSON that is not an object, such as an array or a primitive, yields null, and
            // so do read or parse failures.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    @Override
    public void close() {
        // The caches are cleared even when the bridge is disabled; channels are unregistered only
        // if they were registered.
        networkPlayers.clear();
        pendingSeats.clear();
        if (isEnabled()) {
            Messenger messenger = Bukkit.getMessenger();
            messenger.unregisterIncomingPluginChannel(plugin, CHANNEL, this);
            messenger.unregisterOutgoingPluginChannel(plugin, CHANNEL);
        }
    }
}
