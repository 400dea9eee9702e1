/*
 * Paper furniture: game tables and chairs as blocks in the world, seats as invisible marker armor
 * stands that a player rides. The bookkeeping (block index, furniture.json in the data folder,
 * temporary match tables, supported games, chair yaw toward tables, the client-mod snapshot) is
 * ModFurnitureManager's; this class hands it a ModPlatform view of the server that answers only the
 * calls that manager makes; snapshots go to mod clients on the board service's channel. Listeners:
 * right-clicking a chair sits the player and a table opens the lobby, furniture blocks cannot be
 * broken (admins remove them by sneak-breaking), and a furniture item from /gc furniture give
 * places its piece on the block it is used on. The item is a paper
 * item whose model gamecraft:table-<game> or gamecraft:chair-<game> names kind and game.
 */
package io.github.drarevex.gamecraft.paper.furniture;

import com.google.gson.JsonParser;

import io.github.drarevex.gamecraft.api.FurnitureService;
import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.mod.ModPlatform;
import io.github.drarevex.gamecraft.mod.furniture.ModFurnitureManager;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.paper.proxy.ProxyMessagingService;
import io.github.drarevex.gamecraft.paper.session.GameBoardServiceImpl;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class FurnitureManager implements FurnitureService, Listener, AutoCloseable {
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final String PREFIX =
            "<dark_gray>[</dark_gray><gradient:#FFB703:#FB8500><bold>✦ GameCraft</bold></gradient><dark_gray>]</dark_gray> ";

    /** A match table: where the board anchors, whether it goes when the match ends, and its id. */
    public record GameTablePlacement(GameLocation origin, boolean temporary, UUID furnitureId) {
        public GameTablePlacement {
            Objects.requireNonNull(origin, "origin");
        }
    }

    private final GameCraftPlugin plugin;
    private final ModFurnitureManager furniture;

    public FurnitureManager(GameCraftPlugin plugin) {
        this.plugin = plugin;
        this.furniture = new ModFurnitureManager((ModPlatform) Proxy.newProxyInstance(
                ModPlatform.class.getClassLoader(), new Class<?>[]{ModPlatform.class}, (proxy, method, args) -> host(method, args)));
        furniture.loadPersisted();
    }

    /** The server side of each ModPlatform call ModFurnitureManager makes. */
    private Object host(Method method, Object[] a) {
        return switch (method.getName()) {
            case "configDir" -> plugin.getDataFolder().toPath();
            case "logger" -> plugin.getLogger();
            case "isOnline" -> Bukkit.getPlayer((UUID) a[0]) != null;
            case "onlinePlayerIds" -> Bukkit.getOnlinePlayers().stream().map(Player::getUniqueId).toList();
            case "playerPosition" -> {
                Player p = Bukkit.getPlayer((UUID) a[0]);
                Location l = p == null ? null : p.getLocation();
                yield l == null ? null : new ModPlatform.PlayerPos(l.getWorld().getUID(), l.getWorld().getKey().asString(),
                        l.getX(), l.getY(), l.getZ(), l.getYaw(), false, 0, 0, 0);
            }
            case "worldIdForKey" -> Bukkit.getWorlds().stream().filter(w -> w.getKey().asString().equals(a[0]))
                    .map(World::getUID).findFirst().orElse(null);
            case "worldKeyForId" -> {
                World w = Bukkit.getWorld((UUID) a[0]);
                yield w == null ? null : w.getKey().asString();
            }
            case "placeFurnitureBlock", "restoreBlock" -> {
                Block block = Bukkit.getWorld((UUID) a[0]).getBlockAt((int) a[1], (int) a[2], (int) a[3]);
                String previous = block.getType().name();
                block.setType(a[4] == null ? Material.AIR : switch ((String) a[4]) {
                    case "table_slab" -> Material.OAK_SLAB;
                    case "chair_barrier" -> Material.BARRIER;
                    default -> Material.valueOf((String) a[4]);
                });
                yield previous;
            }
            case "spawnSeatMarker" -> Bukkit.getWorld((UUID) a[0]).spawn(
                    new Location(Bukkit.getWorld((UUID) a[0]), (double) a[1], (double) a[2], (double) a[3], (float) a[4], 0f),
                    ArmorStand.class, stand -> {
                        stand.setInvisible(true);
                        stand.setMarker(true);
                        stand.setPersistent(false);
                    }).getUniqueId();
            case "removeEntity" -> {
                Entity seat = Bukkit.getEntity((UUID) a[1]);
                if (seat != null) seat.remove();
                yield null;
            }
            case "sitPlayerOnMarker" -> {
                Player p = Bukkit.getPlayer((UUID) a[0]);
                Entity seat = Bukkit.getEntity((UUID) a[1]);
                yield p != null && seat != null && seat.addPassenger(p);
            }
            case "standPlayer" -> {
                Player p = Bukkit.getPlayer((UUID) a[0]);
                if (p != null) p.leaveVehicle();
                yield null;
            }
            case "sendFurniturePacket" -> {
                Player p = Bukkit.getPlayer((UUID) a[0]);
                byte[] packet = ProxyMessagingService.encodePacket(JsonParser.parseString((String) a[1]).getAsJsonObject());
                if (p != null && packet != null && plugin.boardService() != null && plugin.boardService().isClientModReady(p.getUniqueId())) {
                    p.sendPluginMessage(plugin, GameBoardServiceImpl.CHANNEL, packet);
                }
                yield null;
            }
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    @Override public UUID placeChair(GameLocation location) { return furniture.placeChair(location); }

    @Override public UUID placeGameChair(String gameId, GameLocation location) { return furniture.placeGameChair(gameId, location); }

    @Override public UUID placeTable(GameLocation location, int width, int depth) { return furniture.placeTable(location, width, depth); }

    @Override public UUID placeGameTable(String gameId, GameLocation location) { return furniture.placeGameTable(gameId, location); }

    /** A chair for the game (or none), facing the nearest table or else the player's snapped facing. */
    public UUID placePlayerChair(Player player, String gameId, GameLocation location) {
        return furniture.placeChairForGame(gameId, location, player.getLocation().getYaw());
    }

    @Override public boolean sit(UUID playerId, UUID furnitureId) { return furniture.sit(playerId, furnitureId); }

    public boolean sitNearest(Player player) { return furniture.sitNearest(player.getUniqueId()); }

    @Override public boolean stand(UUID playerId) { return furniture.stand(playerId); }

    @Override public boolean remove(UUID furnitureId) { return furniture.remove(furnitureId); }

    public UUID furnitureAt(Block block) {
        return furniture.furnitureAt(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    public void sync(Player player) { furniture.sync(player.getUniqueId()); }

    /**
     * The host's nearby table for the game, or a temporary one in front of the host. A temporary
     * table where the host may not build (MatchBehaviorGuard) is taken away again and refused.
     */
    public GameTablePlacement findOrPlaceGameTableForMatch(String gameId, Player host) {
        ModFurnitureManager.GameTablePlacement table = furniture.findOrPlaceGameTableForMatch(gameId, host.getUniqueId());
        GameLocation o = table.origin();
        if (table.temporary() && plugin.behaviorGuard() != null && !plugin.behaviorGuard().canPlaceTemporaryTableAt(host,
                new Location(Bukkit.getWorld(o.worldId()), o.x(), o.y(), o.z()))) {
            furniture.remove(table.furnitureId());
            throw new IllegalStateException("You cannot build here, so no GameCraft table can be set up for this match.");
        }
        return new GameTablePlacement(o, table.temporary(), table.furnitureId());
    }

    public void giveTableItem(Player player, String gameId) { giveItem(player, "table", gameId); }

    public void giveChairItem(Player player, String gameId) { giveItem(player, "chair", gameId); }

    private static void giveItem(Player player, String kind, String gameId) {
        String game = ModFurnitureManager.requireSupportedGame(gameId);
        ItemStack item = ItemStack.of(Material.PAPER);
        item.setData(DataComponentTypes.ITEM_MODEL, Key.key("gamecraft", kind + "-" + game));
        item.setData(DataComponentTypes.ITEM_NAME, MINI.deserialize("<#FFD43B>" + label(game) + ("table".equals(kind) ? " Table" : " Chair")));
        player.getInventory().addItem(item);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || clicked == null) return;
        Player player = event.getPlayer();
        Key model = event.getItem() == null ? null : event.getItem().getData(DataComponentTypes.ITEM_MODEL);
        String[] item = model != null && model.namespace().equals("gamecraft") && model.value().matches("(table|chair)-.+")
                && ModFurnitureManager.SUPPORTED_GAMES.contains(model.value().substring(6)) ? model.value().split("-", 2) : null;
        UUID id = item == null ? furnitureAt(clicked) : null;
        if (item == null && id == null) return;
        event.setCancelled(true);
        if (inGame(player)) return;
        if (item == null) {
            String type = furniture.furnitureTypeAt(clicked.getWorld().getUID(), clicked.getX(), clicked.getY(), clicked.getZ());
            if ("chair".equals(type)) sit(player.getUniqueId(), id);
            else if (plugin.command() != null) plugin.command().openLobbyDialog(player);
            return;
        }
        if (!isAdmin(player)) {
            tell(player, "<#FF6B6B>Only operators can place GameCraft furniture.</#FF6B6B>");
            return;
        }
        GameLocation at = new GameLocation(clicked.getWorld().getUID(), clicked.getX(), clicked.getY() + 1, clicked.getZ());
        String name = label(item[1]);
        try {
            if (item[0].equals("table")) {
                placeGameTable(item[1], at);
                tell(player, "<#51CF66>✦ Placed " + name + " 3×3 table!</#51CF66>");
            } else {
                placePlayerChair(player, item[1], at);
                tell(player, "<#51CF66>✦ Placed " + name + " chair! Right-click to sit.</#51CF66>");
            }
        } catch (IllegalArgumentException exception) {
            tell(player, "<#FF6B6B>" + MINI.escapeTags(exception.getMessage()) + "</#FF6B6B>");
        }
    }

    /** Players in a match break nothing; furniture breaks only for a sneaking admin, as a whole piece. */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        UUID id = furnitureAt(event.getBlock());
        if (inGame(player)) {
            event.setCancelled(true);
            return;
        }
        if (id == null) return;
        event.setCancelled(true);
        if (player.isSneaking() && isAdmin(player)) {
            remove(id);
            tell(player, "<#51CF66>✓ Removed GameCraft furniture.</#51CF66>");
        } else {
            tell(player, "<#FFD43B>GameCraft furniture is protected. Admins can sneak-break or run /gc furniture remove.</#FFD43B>");
        }
    }

    private boolean inGame(Player player) {
        return plugin.services() != null && plugin.services().sessions().getPlayerSession(player.getUniqueId()).isPresent();
    }

    private boolean isAdmin(Player player) {
        return plugin.luckPerms() != null ? plugin.luckPerms().hasPermission(player, "gamecraft.admin")
                : player.hasPermission("gamecraft.admin");
    }

    /** "chinese-checkers" gives "Chinese checkers"; game ids are supported ones, so no tags. */
    private static String label(String game) {
        return game.substring(0, 1).toUpperCase(Locale.ROOT) + game.substring(1).replace('-', ' ');
    }

    private static void tell(Player player, String message) {
        player.sendMessage(MINI.deserialize(PREFIX + message));
    }

    /** Temporary tables go; placed furniture keeps its blocks and loses its seats until the next start. */
    @Override
    public void close() { furniture.close(); }
}
