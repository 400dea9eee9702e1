/*
 * Stand-in for Bukkit's Player: an online player of the stand-in server. What the player is shown
 * (chat, action bar, titles, boss bars, tab list, dialogs, plugin messages) goes to its View as
 * plain text lines. Permissions follow the loaded plugins' plugin.yml defaults (true, false, op,
 * not op, with children); a permission no plugin declares is held by operators only.
 */
package org.bukkit.entity;

import io.github.drarevex.gamecraft.stubs.paper.View;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final boolean op;
    private volatile boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean sneaking;
    private final PlayerInventory inventory = new PlayerInventory();
    private Component listName;
    private Component listHeader = Component.empty();
    private Component listFooter = Component.empty();
    /** Stand-in only: where what this player is shown is written. */
    public final View view;

    public Player(UUID uuid, String name, boolean op, Location spawn) {
        super(uuid, spawn);
        this.name = name;
        this.op = op;
        this.listName = Component.text(name);
        this.view = new View(name);
    }

    @Override public String getName() { return name; }

    @Override public boolean isOp() { return op; }

    public boolean isOnline() { return online; }

    /** Stand-in only: the server marks a player offline on quit. */
    public void setOnline(boolean value) { online = value; }

    public GameMode getGameMode() { return gameMode; }

    /**
     * No PlayerGameModeChangeEvent is called here, unlike Bukkit, so listeners can neither see nor
     * cancel the change.
     */
    public void setGameMode(GameMode mode) { gameMode = mode; }

    /**
     * Always true in this stub, whereas Bukkit reports whether the player is actually on the
     * ground.
     */
    public boolean isOnGround() { return true; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean value) { sneaking = value; }

    public PlayerInventory getInventory() { return inventory; }

    @Override
    public boolean hasPermission(String permission) {
        Boolean value = effectivePermissions().get(permission.toLowerCase());
        if (value != null) return value;
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            if (p.getDescription().getPermissions().containsKey(permission)) return false;
        }
        return op;
    }

    @Override
    public boolean isPermissionSet(String permission) { return effectivePermissions().containsKey(permission.toLowerCase()); }

    private Map<String, Boolean> effectivePermissions() {
        Map<String, PluginDescriptionFile.Permission> declared = new HashMap<>();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) declared.putAll(p.getDescription().getPermissions());
        Map<String, Boolean> out = new HashMap<>();
        for (PluginDescriptionFile.Permission perm : declared.values()) {
            boolean applies = switch (perm.def()) {
                case "true" -> true;
                case "op" -> op;
                case "not op", "!op", "notop" -> !op;
                default -> false;
            };
            if (applies) grant(perm.name(), true, declared, out);
        }
        return out;
    }

    private static void grant(String node, boolean value, Map<String, PluginDescriptionFile.Permission> declared, Map<String, Boolean> out) {
        if (out.putIfAbsent(node.toLowerCase(), value) != null) return;
        PluginDescriptionFile.Permission perm = declared.get(node);
        if (perm != null) perm.children().forEach((child, same) -> grant(child, same == value, declared, out));
    }

    public boolean performCommand(String command) { return Bukkit.getServer().dispatchCommand(this, command); }

    @Override
    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        var from = getWorld();
        moveTo(event.getTo());
        if (from != getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** The first non-air block within maxDistance along the player's line of sight, or null. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getLocation().add(0, 1.62, 0);
        double yaw = Math.toRadians(eye.getYaw()), pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        // Points are sampled every 0.05 blocks rather than ray-traced as in Bukkit, so a ray that
        // clips only a block's corner can miss it, and any non-air type counts as a hit, where
        // Bukkit tests the block's shape.
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = eye.clone().add(dx * d, dy * d, dz * d).getBlock();
            if (!block.getType().isAir()) return block;
        }
        return null;
    }

    @Override public void sendMessage(Component message) { view.show("", message); }

    @Override public void sendActionBar(Component message) { view.state("action bar", message); }

    @Override
    public void showTitle(Title title) {
        view.show("[title] ", title.title().append(Component.text(" / ")).append(title.subtitle()));
    }

    @Override public void showBossBar(BossBar bar) { view.showBossBar(bar); }

    @Override public void hideBossBar(BossBar bar) { view.hideBossBar(bar); }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        listHeader = header;
        listFooter = footer;
        view.state("tab header", header);
        view.state("tab footer", footer);
    }

    public Component playerListHeader() { return listHeader; }

    public Component playerListFooter() { return listFooter; }

    public Component playerListName() { return listName; }

    public void playerListName(Component name) {
        listName = name == null ? Component.text(this.name) : name;
        view.state("tab name", listName);
    }

    @Override
    public void sendResourcePacks(ResourcePackRequest request) {
        for (ResourcePackInfo pack : request.packs()) view.line("[resource pack] " + pack.uri() + (request.required() ? " (required)" : ""));
        if (request.prompt() != null) view.show("[resource pack prompt] ", request.prompt());
    }

    @Override public void showDialog(DialogLike dialog) { view.showDialog(dialog); }

    @Override public void closeDialog() { view.closeDialog(); }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // An unregistered channel throws IllegalArgumentException here, where Bukkit throws its
        // own ChannelNotRegisteredException, and no limit on message size is checked.
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered outgoing channel " + channel);
        }
        view.pluginMessage(channel, message);
    }
}
