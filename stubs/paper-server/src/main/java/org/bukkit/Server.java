/*
 * Stand-in for Bukkit's Server: the state of the stand-in server (online players, other entities,
 * worlds, plugins, event bus, messenger, services, schedulers, console, command dispatcher) and
 * the command dispatch that /commands, performCommand and clicks go through. Bukkit's static
 * methods forward here; StubServer drives it.
 */
package org.bukkit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.drarevex.gamecraft.stubs.paper.StubServer;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;

public class Server {
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler();
    private final RegionScheduler regionScheduler = new RegionScheduler(globalScheduler);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Logger logger = Logger.getLogger("Server");

    public String getName() { return "Paper"; }

    public String getVersion() { return "stand-in (MC: 1.21.8)"; }

    public String getBukkitVersion() { return "1.21.8-R0.1-SNAPSHOT"; }

    public boolean getOnlineMode() { return false; }

    public Logger getLogger() { return logger; }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    public Player getPlayer(UUID id) { return players.get(id); }

    /** The online player with this name, or else the only one whose name starts with it (ignoring case). */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        List<Player> prefixed = players.values().stream()
                .filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase())).toList();
        return prefixed.size() == 1 ? prefixed.get(0) : null;
    }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Entity getEntity(UUID id) {
        Player p = players.get(id);
        return p != null ? p : entities.get(id);
    }

    /** Stand-in only: every entity that is not an online player, plus the online players. */
    public List<Entity> entities() {
        List<Entity> all = new ArrayList<>(players.values());
        entities.values().removeIf(e -> !e.isValid());
        all.addAll(entities.values());
        return all;
    }

    /** Stand-in only: adds an entity (not a player) to the server. */
    public <E extends Entity> E addEntity(E entity) {
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    /** Stand-in only: a player comes online or goes offline. */
    public void setOnline(Player player, boolean online) {
        player.setOnline(online);
        if (online) players.put(player.getUniqueId(), player);
        else players.remove(player.getUniqueId());
    }

    public World getWorld(String name) { return worlds.get(name); }

    public World getWorld(UUID id) { return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null); }

    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    /** Stand-in only: adds a world. */
    public World addWorld(World world) {
        worlds.put(world.getName(), world);
        return world;
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public Messenger getMessenger() { return messenger; }

    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }

    public RegionScheduler getRegionScheduler() { return regionScheduler; }

    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }

    public boolean isPrimaryThread() { return !Thread.currentThread().getName().startsWith("async-"); }

    public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }

    public ConsoleCommandSender getConsoleSender() { return console; }

    /** Stand-in only: the dispatcher that plugin commands are registered into. */
    public CommandDispatcher<CommandSourceStack> dispatcher() { return dispatcher; }

    /** Runs a command line (slash optional) as the sender; a "callback <id>" line runs a click callback. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        if (line.startsWith("callback ")) {
            if (StubServer.runCallback(line, sender)) return true;
            sender.sendMessage(Component.text("This click has expired.", NamedTextColor.RED));
            return false;
        }
        if (dispatcher.getRoot().getChild(line.split(" ", 2)[0]) == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command: /" + line, NamedTextColor.RED));
            return false;
        }
        try {
            dispatcher.execute(line, new CommandSourceStack(sender));
            return true;
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Command /" + line + " failed", e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
        }
        return false;
    }
}
