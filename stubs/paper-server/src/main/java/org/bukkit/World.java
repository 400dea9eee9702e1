/*
 * Stand-in for Bukkit's World: a flat world kept in memory. Blocks below y=64 are stone unless set
 * otherwise, everything else is air; players and entities are those whose location is here.
 */
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    public String getName() { return name; }

    public UUID getUID() { return uid; }

    /** The dimension key: the first world ("world") is minecraft:overworld, its _nether/_the_end are the_nether/the_end. */
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(switch (name) {
            case "world" -> "overworld";
            case "world_nether" -> "the_nether";
            case "world_the_end" -> "the_end";
            default -> name.toLowerCase(java.util.Locale.ROOT);
        });
    }

    public Environment getEnvironment() { return environment; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Stand-in only: the type stored for a block position. */
    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR);
    }

    /** Stand-in only: stores a block type. */
    public void setTypeAt(int x, int y, int z, Material type) { blocks.put(List.of(x, y, z), type); }

    /** Creates an entity of the class (a stand-in entity with a (UUID, Location) constructor), lets the function set it up, adds it. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        try {
            T entity = type.getConstructor(UUID.class, Location.class).newInstance(UUID.randomUUID(), location);
            if (function != null) function.accept(entity);
            return Bukkit.getServer().addEntity(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    public List<Entity> getEntities() {
        return Bukkit.getServer().entities().stream().filter(e -> e.getWorld() == this).toList();
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }
}
