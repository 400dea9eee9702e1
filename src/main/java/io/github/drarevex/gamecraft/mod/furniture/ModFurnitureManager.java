/*
 * Manages game tables and chairs as real world blocks through ModPlatform, and records which
 * furniture owns each occupied block. Every placement and removal updates two maps: entries, keyed
 * by furniture id, and blockIndex, keyed by world and block position. After each change a full
 * snapshot JSON is sent to every online player. Furniture that is not temporary is written to
 * furniture.json and rebuilt by loadPersisted. Temporary tables exist only for a match, and close
 * takes them out of the world. The public placement methods validate their input and throw
 * IllegalArgumentException. The internal place methods do the block work.
 */
package io.github.drarevex.gamecraft.mod.furniture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.drarevex.gamecraft.api.FurnitureService;
import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.mod.ModPlatform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ModFurnitureManager implements FurnitureService, AutoCloseable {
    /**
     * This value is sent as the "protocol" field of every snapshot packet.
     */
    public static final int PROTOCOL = 1;
    /**
     * The names are lowercase, and requireSupportedGame lowercases its input before checking
     * against this set.
     */
    public static final Set<String> SUPPORTED_GAMES = Set.of(
            "chess", "checkers", "ludo", "chinese-checkers", "monopoly", "uno", "solitaire", "sudoku"
    );
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final ModPlatform platform;
    private final Path persistenceFile;

    public record GameTablePlacement(UUID furnitureId, GameLocation origin, boolean temporary) {
    }

    /**
     * previousBlockId holds whatever placeFurnitureBlock returned for that position before the
     * furniture replaced it.
     */
    private record BlockRecord(int x, int y, int z, String previousBlockId) {
    }

    /**
     * Tables store the centre of the middle block (block + 0.5 on each axis) with a 3x3 size.
     * Chairs store raw block coordinates with a 1x1 size and a seat marker entity. Only tables
     * from findOrPlaceGameTableForMatch are temporary.
     */
    private record Entry(UUID id,
                         String type,
                         String game,
                         UUID worldId,
                         String worldKey,
                         double x,
                         double y,
                         double z,
                         float yaw,
                         float width,
                         float depth,
                         boolean temporary,
                         UUID seatEntityId,
                         List<BlockRecord> blocks) {
    }

    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();
    /**
     * The key comes from blockKey. A table adds nine keys and a chair adds one, all pointing back
     * to the owning id in entries.
     */
    private final Map<String, UUID> blockIndex = new ConcurrentHashMap<>();

    public ModFurnitureManager(ModPlatform platform) {
        this.platform = platform;
        this.persistenceFile = platform.configDir().resolve("furniture.json");
    }

    /**
     * save is false on these calls, so loading does not rewrite the file. Tables were saved at
     * cy+0.5, so floor(y-0.5) gives back cy: y=64.5 becomes 64. An entry whose world key no longer
     * resolves is skipped. A malformed entry or an occupied space throws, and this stops the rest
     * of the load, while entries placed before it stay in place.
     */
    public void loadPersisted() {
        if (!Files.isRegularFile(persistenceFile)) return;
        try {
            JsonArray arr = JsonParser.parseString(Files.readString(persistenceFile, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                UUID id = UUID.fromString(o.get("id").getAsString());
                String type = o.get("type").getAsString();
                String game = o.get("game").getAsString();
                String worldKey = o.get("world").getAsString();
                UUID worldId = platform.worldIdForKey(worldKey);
                if (worldId == null) continue;
                double x = o.get("x").getAsDouble();
                double y = o.get("y").getAsDouble();
                double z = o.get("z").getAsDouble();
                float yaw = o.get("yaw").getAsFloat();
                if (type.equals("table")) {
                    placeTableInternal(id, game, worldId, worldKey, (int) Math.floor(x), (int) Math.floor(y - 0.5),
                            (int) Math.floor(z), false, false);
                } else if (type.equals("chair")) {
                    placeChairInternal(id, game, worldId, worldKey, (int) Math.floor(x), (int) Math.floor(y),
                            (int) Math.floor(z), yaw, false);
                }
            }
        } catch (IOException | RuntimeException exception) {
            platform.logger().warning("Could not load persisted GameCraft furniture: " + exception.getMessage());
        }
    }

    /**
     * Temporary entries are left out. The file is written to a .tmp sibling and then moved over
     * the target, which avoids leaving a half-written furniture.json. If the filesystem rejects an
     * atomic move, a plain replacing move is used. Failures are logged and not thrown.
     */
    private void savePersisted() {
        JsonArray arr = new JsonArray();
        for (Entry e : entries.values()) {
            if (e.temporary()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id().toString());
            o.addProperty("type", e.type());
            o.addProperty("game", e.game());
            o.addProperty("world", e.worldKey());
            o.addProperty("x", e.x());
            o.addProperty("y", e.y());
            o.addProperty("z", e.z());
            o.addProperty("yaw", e.yaw());
            arr.add(o);
        }
        try {
            Files.createDirectories(persistenceFile.getParent());
            Path tmp = persistenceFile.resolveSibling(persistenceFile.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(arr), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, persistenceFile, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp, persistenceFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            platform.logger().warning("Could not save GameCraft furniture: " + ex.getMessage());
        }
    }

    @Override
    public UUID placeChair(GameLocation location) {
        // A null game becomes "" through normalizeOptionalGame, and the fallback yaw of 0 is used
        // only when no table is nearby.
        return placeChairForGame(null, location, 0);
    }

    @Override
    public UUID placeGameChair(String gameId, GameLocation location) {
        return placeChairForGame(gameId, location, 0);
    }

    /**
     * The chair's yaw is computed from its block centre, so it turns toward the nearest table
     * within 4.5 blocks. The method throws on a null location, an unknown world, an unsupported
     * game, or an occupied block.
     */
    public UUID placeChairForGame(String gameId, GameLocation location, float fallbackYaw) {
        if (location == null) throw new IllegalArgumentException("Location required");
        String worldKey = platform.worldKeyForId(location.worldId());
        if (worldKey == null) throw new IllegalArgumentException("Unknown world");
        String game = normalizeOptionalGame(gameId);
        int bx = (int) Math.floor(location.x());
        int by = (int) Math.floor(location.y());
        int bz = (int) Math.floor(location.z());
        float yaw = computeAutoChairYaw(location.worldId(), bx + 0.5, bz + 0.5, fallbackYaw);
        UUID id = UUID.randomUUID();
        placeChairInternal(id, game, location.worldId(), worldKey, bx, by, bz, yaw, true);
        return id;
    }

    @Override
    public UUID placeTable(GameLocation location, int width, int depth) {
        // width and depth are ignored. The result is always a 3x3 chess table.
        return placeGameTable("chess", location);
    }

    @Override
    public UUID placeGameTable(String gameId, GameLocation location) {
        String game = requireSupportedGame(gameId);
        if (location == null) throw new IllegalArgumentException("Location required");
        String worldKey = platform.worldKeyForId(location.worldId());
        if (worldKey == null) throw new IllegalArgumentException("Unknown world");
        int cx = (int) Math.floor(location.x());
        int cy = (int) Math.floor(location.y());
        int cz = (int) Math.floor(location.z());
        UUID id = UUID.randomUUID();
        placeTableInternal(id, game, location.worldId(), worldKey, cx, cy, cz, false, true);
        return id;
    }

    /**
     * An existing table is reused if it runs the same game in the host's world, lies within 16
     * blocks horizontally and 6 vertically, and is the horizontally closest one. Otherwise a
     * temporary, unsaved table is placed 4.5 blocks along the host's yaw. For example, yaw 0 at
     * (10.2, 64, 3.7) gives cx=10 and cz=floor(8.2)=8. This placement can still throw if the space
     * is taken.
     */
    public GameTablePlacement findOrPlaceGameTableForMatch(String gameId, UUID hostId) {
        String game = requireSupportedGame(gameId);
        ModPlatform.PlayerPos pos = platform.playerPosition(hostId);
        if (pos == null) throw new IllegalStateException("Host player is offline");
        Entry nearest = entries.values().stream()
                .filter(e -> e.type().equals("table") && e.game().equals(game)
                        && e.worldId().equals(pos.worldId()))
                .filter(e -> Math.hypot(e.x() - pos.x(), e.z() - pos.z()) <= 16
                        && Math.abs(e.y() - pos.y()) <= 6)
                .min(Comparator.comparingDouble(e -> Math.hypot(e.x() - pos.x(), e.z() - pos.z())))
                .orElse(null);
        if (nearest != null) {
            return new GameTablePlacement(nearest.id(), new GameLocation(nearest.worldId(), nearest.x(),
                    nearest.y(), nearest.z()), false);
        }

        // No table nearby: place a temporary one a few blocks in front of the host
        double rad = Math.toRadians(pos.yaw());
        int cx = (int) Math.floor(pos.x() - Math.sin(rad) * 4.5);
        int cy = (int) Math.floor(pos.y());
        int cz = (int) Math.floor(pos.z() + Math.cos(rad) * 4.5);
        UUID id = UUID.randomUUID();
        Entry created = placeTableInternal(id, game, pos.worldId(), pos.worldKey(), cx, cy, cz, true, false);
        return new GameTablePlacement(id, new GameLocation(created.worldId(), created.x(), created.y(),
                created.z()), true);
    }

    /**
     * All nine cells in layer cy are checked before any block is placed, so a collision throws and
     * leaves the world unchanged. Only that single layer is checked.
     */
    private Entry placeTableInternal(UUID id, String game, UUID worldId, String worldKey,
                                     int cx, int cy, int cz, boolean temporary, boolean save) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (blockIndex.containsKey(blockKey(worldId, cx + dx, cy, cz + dz))) {
                    throw new IllegalArgumentException("Another GameCraft table or chair already occupies that space.");
                }
            }
        }
        List<BlockRecord> blocks = new ArrayList<>(9);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int bx = cx + dx, bz = cz + dz;
                String prev = platform.placeFurnitureBlock(worldId, bx, cy, bz, "table_slab");
                blocks.add(new BlockRecord(bx, cy, bz, prev));
                blockIndex.put(blockKey(worldId, bx, cy, bz), id);
            }
        }
        Entry entry = new Entry(id, "table", game, worldId, worldKey, cx + 0.5, cy + 0.5, cz + 0.5,
                0, 3, 3, temporary, null, List.copyOf(blocks));
        entries.put(id, entry);
        if (save) savePersisted();
        syncAll();
        return entry;
    }

    /**
     * The seat marker is spawned at y+0.48 on the block centre. Entry coordinates stay as block
     * coordinates, which is why sitNearest adds 0.5. Chairs are never temporary.
     */
    private Entry placeChairInternal(UUID id, String game, UUID worldId, String worldKey,
                                     int bx, int by, int bz, float yaw, boolean save) {
        if (blockIndex.containsKey(blockKey(worldId, bx, by, bz))) {
            throw new IllegalArgumentException("Another GameCraft table or chair already occupies that block.");
        }
        String prev = platform.placeFurnitureBlock(worldId, bx, by, bz, "chair_barrier");
        UUID seatMarker = platform.spawnSeatMarker(worldId, bx + 0.5, by + 0.48, bz + 0.5, yaw);
        BlockRecord rec = new BlockRecord(bx, by, bz, prev);
        blockIndex.put(blockKey(worldId, bx, by, bz), id);
        Entry entry = new Entry(id, "chair", game, worldId, worldKey, bx, by, bz, yaw, 1, 1,
                false, seatMarker, List.of(rec));
        entries.put(id, entry);
        if (save) savePersisted();
        syncAll();
        return entry;
    }

    public UUID furnitureAt(UUID worldId, int x, int y, int z) {
        return blockIndex.get(blockKey(worldId, x, y, z));
    }

    public String furnitureTypeAt(UUID worldId, int x, int y, int z) {
        UUID id = furnitureAt(worldId, x, y, z);
        Entry e = id == null ? null : entries.get(id);
        return e == null ? null : e.type();
    }

    @Override
    public boolean sit(UUID playerId, UUID furnitureId) {
        Entry entry = furnitureId == null ? null : entries.get(furnitureId);
        if (entry == null || !entry.type().equals("chair") || entry.seatEntityId() == null) return false;
        return platform.sitPlayerOnMarker(playerId, entry.seatEntityId(), entry.worldId());
    }

    /**
     * The search accepts chairs in the same world within 4 blocks horizontally of the chair centre
     * and 2.5 blocks vertically of the block y, and chooses the horizontally closest one.
     */
    public boolean sitNearest(UUID playerId) {
        ModPlatform.PlayerPos pos = platform.playerPosition(playerId);
        if (pos == null) return false;
        Entry nearest = entries.values().stream()
                .filter(e -> e.type().equals("chair") && e.worldId().equals(pos.worldId()))
                .filter(e -> Math.hypot(e.x() + 0.5 - pos.x(), e.z() + 0.5 - pos.z()) <= 4
                        && Math.abs(e.y() - pos.y()) <= 2.5)
                .min(Comparator.comparingDouble(e -> Math.hypot(e.x() + 0.5 - pos.x(), e.z() + 0.5 - pos.z())))
                .orElse(null);
        return nearest != null && sit(playerId, nearest.id());
    }

    @Override
    public boolean stand(UUID playerId) {
        // The method returns true for any non-null player, whether or not that player was seated.
        if (playerId == null) return false;
        platform.standPlayer(playerId);
        return true;
    }

    @Override
    public boolean remove(UUID furnitureId) {
        Entry entry = furnitureId == null ? null : entries.remove(furnitureId);
        if (entry == null) return false;
        for (BlockRecord b : entry.blocks()) {
            blockIndex.remove(blockKey(entry.worldId(), b.x(), b.y(), b.z()), furnitureId);
            platform.restoreBlock(entry.worldId(), b.x(), b.y(), b.z(),
                    entry.temporary() ? b.previousBlockId() : null);
        }
        if (entry.seatEntityId() != null) platform.removeEntity(entry.worldId(), entry.seatEntityId());
        if (!entry.temporary()) savePersisted();
        syncAll();
        return true;
    }

    public void sync(UUID playerId) {
        if (playerId == null || !platform.isOnline(playerId)) return;
        platform.sendFurniturePacket(playerId, buildSnapshotJson());
    }

    public void syncAll() {
        String json = buildSnapshotJson();
        for (UUID playerId : platform.onlinePlayerIds()) {
            platform.sendFurniturePacket(playerId, json);
        }
    }

    /**
     * Temporary entries are included, and chairs with no game send "" as the game. The packet has
     * the form {"protocol":1,"kind":"snapshot","items":[...]}, with one item per entry across all
     * worlds.
     */
    public String buildSnapshotJson() {
        JsonObject packet = new JsonObject();
        packet.addProperty("protocol", PROTOCOL);
        packet.addProperty("kind", "snapshot");
        JsonArray items = new JsonArray();
        for (Entry e : entries.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", e.id().toString());
            item.addProperty("type", e.type());
            item.addProperty("game", e.game());
            item.addProperty("world", e.worldKey());
            item.addProperty("x", e.x());
            item.addProperty("y", e.y());
            item.addProperty("z", e.z());
            item.addProperty("yaw", e.yaw());
            item.addProperty("width", e.width());
            item.addProperty("depth", e.depth());
            items.add(item);
        }
        packet.add("items", items);
        return packet.toString();
    }

    /**
     * The chair faces the nearest table within 4.5 blocks along whichever axis has the larger
     * offset. Example: a table at x+2 with dz=0 gives -90. With no table nearby, the fallback
     * snaps to a multiple of 90: 100 gives round(1.11)=1, which is 90.
     */
    private float computeAutoChairYaw(UUID worldId, double cx, double cz, float fallbackYaw) {
        Entry table = entries.values().stream()
                .filter(e -> e.type().equals("table") && e.worldId().equals(worldId))
                .filter(e -> Math.hypot(e.x() - cx, e.z() - cz) <= 4.5)
                .min(Comparator.comparingDouble(e -> Math.hypot(e.x() - cx, e.z() - cz)))
                .orElse(null);
        if (table == null) return Math.round(fallbackYaw / 90) * 90F;
        double dx = table.x() - cx, dz = table.z() - cz;
        if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? -90F : 90F;
        return dz > 0 ? 0F : 180F;
    }

    /**
     * The check ignores case and the return value is lowercase, so "Chess" gives "chess". Set.of
     * has no fixed iteration order, so the games listed in the error message can appear in any
     * order.
     */
    public static String requireSupportedGame(String gameId) {
        if (gameId == null || !SUPPORTED_GAMES.contains(gameId.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Supported games: " + String.join(", ", SUPPORTED_GAMES));
        }
        return gameId.toLowerCase(Locale.ROOT);
    }

    public static String normalizeOptionalGame(String gameId) {
        if (gameId == null || gameId.isBlank()) return "";
        return requireSupportedGame(gameId);
    }

    /**
     * The key has the form "<worldId>:x:y:z", for example "<uuid>:10:64:-3". Coordinates are exact
     * integers, so each block gets its own key.
     */
    private static String blockKey(UUID worldId, int x, int y, int z) {
        return worldId + ":" + x + ":" + y + ":" + z;
    }

    @Override
    public void close() {
        // The loop runs over a copy because remove changes entries. Temporary tables are fully
        // removed, and each removal also calls syncAll. Permanent furniture keeps its blocks and
        // loses only its seat marker entity. loadPersisted spawns a new marker when it places the
        // chair again.
        for (Entry e : new ArrayList<>(entries.values())) {
            if (e.temporary()) {
                remove(e.id());
            } else if (e.seatEntityId() != null) {
                platform.removeEntity(e.worldId(), e.seatEntityId());
            }
        }
        entries.clear();
        blockIndex.clear();
    }
}
