/*
 * Stand-in for the Paper server: loads the plugins, lets named players join and act, ticks the
 * schedulers and shows what each player is shown as plain text.
 *
 * Plugins: every jar in <dir>/plugins with a plugin.yml, and (in-process, for tests) every plugin.yml
 * on the classpath whose plugin no jar holds. Each gets <dir>/plugins/<name> as data folder; soft
 * dependencies that are present load first. The server creates each main class, enables it, fires
 * its lifecycle COMMANDS event (commands and their aliases go into one Brigadier dispatcher) and
 * disables it on stop.
 * It opts out of bStats (plugins/bStats/config.yml, enabled: false) so nothing leaves the machine.
 *
 * In-process API (tests):
 *   StubServer s = StubServer.start(dir);     s.join("Alice", true);   // op or not
 *   s.command("Alice", "/gc help");            s.chat("Alice", "hi");    s.console("gc reload");
 *   s.click("Alice", 2, Map.of("name", "x"));  // dialog button 2 with input values
 *   s.link("Alice", 3);                        // chat part marked [#3] (run_command or callback)
 *   s.hold("Alice", 3); s.use("Alice", x, y, z); s.use("Alice"); s.sneak("Alice", true);
 *   s.breakBlock("Alice", x, y, z); s.move(...); s.teleport(...);
 *   s.proxy("Alice", "gamecraft:proxy", json); // a message from the proxy over Alice's connection
 *   s.tick(20);                                 // waits for running async tasks before each tick
 *   List<String> lines = s.shown("Alice");      // drains what Alice was shown
 *   s.quit("Alice"); s.stop();
 * Console: java -jar paper-server-1.0.0-all.jar <dir>, then type "help" for the same verbs.
 */
package io.github.drarevex.gamecraft.stubs.paper;

import io.github.drarevex.gamecraft.stubs.paper.dialog.DialogConsole;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StubServer {
    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
    }

    private static final Logger LOG = Logger.getLogger("Server");

    private final Server server = new Server();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> known = new HashMap<>();

    private StubServer() {}

    public static StubServer start(Path dir) {
        StubServer s = new StubServer();
        Bukkit.setServer(s.server);
        s.server.addWorld(new World("world", World.Environment.NORMAL));
        try {
            Path bstats = dir.resolve("plugins/bStats/config.yml");
            if (!Files.exists(bstats)) {
                Files.createDirectories(bstats.getParent());
                Files.writeString(bstats, "enabled: false\n");
            }
            s.load(dir.resolve("plugins"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return s;
    }

    private void load(Path pluginDir) throws IOException {
        Map<PluginDescriptionFile, ClassLoader> found = new LinkedHashMap<>();
        List<Path> jars;
        try (Stream<Path> list = Files.list(pluginDir)) {
            jars = list.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, StubServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) continue;
            try (InputStream in = yml.openStream()) {
                found.put(new PluginDescriptionFile(in), loader);
            }
        }
        ClassLoader cl = StubServer.class.getClassLoader();
        for (URL yml : Collections.list(cl.getResources("plugin.yml"))) {
            try (InputStream in = yml.openStream()) {
                PluginDescriptionFile d = new PluginDescriptionFile(in);
                if (found.keySet().stream().noneMatch(f -> f.getName().equals(d.getName()))) found.put(d, cl);
            }
        }
        List<PluginDescriptionFile> order = new ArrayList<>(found.keySet());
        List<String> names = order.stream().map(PluginDescriptionFile::getName).toList();
        List<PluginDescriptionFile> sorted = new ArrayList<>();
        while (!order.isEmpty()) {
            PluginDescriptionFile next = order.stream().filter(d -> Stream.concat(d.getDepend().stream(), d.getPluginSoftDependencies().stream())
                    .noneMatch(dep -> names.contains(dep) && order.stream().anyMatch(o -> o.getName().equals(dep)))).findFirst().orElse(order.get(0));
            order.remove(next);
            sorted.add(next);
        }
        for (PluginDescriptionFile d : sorted) {
            try {
                JavaPlugin.LOADING.set(new JavaPlugin.Loading(d, pluginDir.resolve(d.getName()).toFile(), found.get(d)));
                JavaPlugin plugin = (JavaPlugin) Class.forName(d.getMainClass(), true, found.get(d)).getDeclaredConstructor().newInstance();
                server.getPluginManager().addPlugin(plugin);
                plugin.onLoad();
                plugins.add(plugin);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOG.log(Level.SEVERE, "Could not load " + d.getName(), e);
            } finally {
                JavaPlugin.LOADING.remove();
            }
        }
        for (JavaPlugin plugin : plugins) {
            LOG.info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException | LinkageError e) {
                LOG.log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
                disable(plugin);
            }
        }
        Commands commands = new Commands(server.dispatcher());
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled()) plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, new ReloadableRegistrarEvent<>(commands));
        }
        LOG.info("Done: " + plugins.stream().filter(JavaPlugin::isEnabled).map(JavaPlugin::getName).toList() + " enabled; commands "
                + server.dispatcher().getRoot().getChildren().stream().map(n -> "/" + n.getName()).toList());
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException | LinkageError e) {
            LOG.log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
        }
        server.getGlobalRegionScheduler().cancelTasks(plugin);
        server.getPluginManager().unregister(plugin);
        server.getMessenger().unregisterAll(plugin);
    }

    public synchronized void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            LOG.info("Disabling " + plugins.get(i).getName());
            disable(plugins.get(i));
        }
        server.getAsyncScheduler().shutdown();
    }

    public Server server() { return server; }

    public synchronized Player join(String name, boolean op) {
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        World world = server.getWorlds().get(0);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(id, name, op, new Location(world, 0.5, 64, 0.5, 0f, 60f));
        known.put(name.toLowerCase(), player);
        server.setOnline(player, true);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        LOG.info(name + " joined" + (op ? " (op)" : ""));
        return player;
    }

    public synchronized void quit(String name) {
        Player player = online(name);
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        server.setOnline(player, false);
        player.remove();
        LOG.info(name + " left");
    }

    /** A command typed by the player (slash optional); false when a listener cancelled it or it failed. */
    public synchronized boolean command(String name, String line) {
        Player player = online(name);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line.startsWith("/") ? line : "/" + line);
        server.getPluginManager().callEvent(event);
        return !event.isCancelled() && server.dispatchCommand(player, event.getMessage());
    }

    /** A command typed on the console. */
    public synchronized boolean console(String line) { return server.dispatchCommand(server.getConsoleSender(), line); }

    /** A chat message: the chat event runs on another thread; unless cancelled, everyone online sees "<name> message". */
    public synchronized void chat(String name, String text) {
        Player player = online(name);
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        Thread t = new Thread(() -> server.getPluginManager().callEvent(event), "async-chat");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (event.isCancelled()) return;
        Component line = Component.text("<" + name + "> ").append(event.message());
        server.getOnlinePlayers().forEach(p -> p.sendMessage(line));
    }

    /** Clicks a chat part the player was shown with the mark [#n]. */
    public synchronized void link(String name, int n) {
        Player player = online(name);
        ClickEvent click = player.view.link(n);
        if (click == null) throw new IllegalArgumentException("No click [#" + n + "] for " + name);
        runClick(player, click);
    }

    private void runClick(Player player, ClickEvent click) {
        String name = player.getName();
        String value = click.payload() instanceof ClickEvent.Payload.Text text ? text.value() : String.valueOf(click.payload());
        switch (click.action()) {
            case RUN_COMMAND -> {
                if (value.startsWith("/callback ")) server.dispatchCommand(player, value);
                else command(name, value);
            }
            case SUGGEST_COMMAND -> player.view.line("[chat input] " + value);
            case OPEN_URL -> player.view.line("[opens link] " + value);
            case COPY_TO_CLIPBOARD -> player.view.line("[copied] " + value);
            default -> player.view.line("[click " + click.action() + "] " + value);
        }
    }

    /** Clicks button n (from 1) of the dialog the player has open, with values for its inputs. */
    public synchronized void click(String name, int button, Map<String, String> inputs) {
        Player player = online(name);
        if (!(player.view.dialog() instanceof Dialog dialog)) throw new IllegalStateException(name + " has no dialog open");
        DialogConsole.Click result = DialogConsole.click(dialog, button, inputs, player);
        if (result.close() && player.view.dialog() == dialog) player.closeDialog();
        if (result.event() != null) runClick(player, result.event());
    }

    /** Stand-in only: runs the click callback a "callback <id>" line names. */
    public static boolean runCallback(String line, Audience clicker) { return Callbacks.run(line, clicker); }

    /** A right-click with the held item on the block at x y z (or, with no position, into the air). */
    public synchronized void use(String name, int... xyz) {
        Player player = online(name);
        Block block = xyz.length == 3 ? player.getWorld().getBlockAt(xyz[0], xyz[1], xyz[2]) : null;
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                player.getInventory().getItemInMainHand(), block));
    }

    /** The player selects hotbar slot 1-9. */
    public synchronized void hold(String name, int slot) { online(name).getInventory().setHeldItemSlot(slot - 1); }

    public synchronized void sneak(String name, boolean sneaking) { online(name).setSneaking(sneaking); }

    /** The player breaks a block; true when no listener cancelled it (the block is then air). */
    public synchronized boolean breakBlock(String name, int x, int y, int z) {
        Player player = online(name);
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) block.setType(org.bukkit.Material.AIR);
        return !event.isCancelled();
    }

    /** The player walks to x y z in its world; false when a listener cancelled the move. */
    public synchronized boolean move(String name, double x, double y, double z) {
        Player player = online(name);
        Location from = player.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch()));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.moveTo(event.getTo());
        return !event.isCancelled();
    }

    /** Teleports the player by command to a world (made and loaded if new) and position. */
    public synchronized boolean teleport(String name, String worldName, double x, double y, double z) {
        World world = server.getWorld(worldName);
        if (world == null) {
            world = server.addWorld(new World(worldName, worldName.endsWith("_nether") ? World.Environment.NETHER
                    : worldName.endsWith("_the_end") ? World.Environment.THE_END : World.Environment.NORMAL));
            server.getPluginManager().callEvent(new WorldLoadEvent(world));
        }
        return online(name).teleport(new Location(world, x, y, z, 0f, 60f), PlayerTeleportEvent.TeleportCause.COMMAND);
    }

    /** A plugin message from the proxy over the player's connection, framed as writeUTF text; returns the listeners reached. */
    public synchronized int proxy(String name, String channel, String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server.getMessenger().dispatchIncomingMessage(online(name), channel, bytes.toByteArray());
    }

    /** Lets n ticks pass; before each, waits (up to 5 s) for async tasks that are running. */
    public synchronized void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.getAsyncScheduler().idle(5000);
            server.getGlobalRegionScheduler().tick();
        }
    }

    /** Drains the lines the player (online or not) was shown since the last call. */
    public List<String> shown(String name) {
        Player player = known.get(name.toLowerCase());
        return player == null ? List.of() : player.view.drain();
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static final String HELP = """
            join <player> [op] | quit <player> | chat <player> <text> | cmd <player> </command ...>
            console <command ...> | click <player> <button#> [input=value ...] | link <player> <#n>
            use <player> [<x> <y> <z>] | break <player> <x> <y> <z> | hold <player> <1-9> | sneak <player> on|off
            inv <player> | move <player> <x> <y> <z> | tp <player> <world> <x> <y> <z>
            proxy <player> <channel> <text> | tick [n] | players | stop""";

    public static void main(String[] args) throws IOException {
        View.echo = true;
        StubServer s = start(Path.of(args.length > 0 ? args[0] : "."));
        Thread ticker = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (s) {
                    s.server.getGlobalRegionScheduler().tick();
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "tick");
        ticker.setDaemon(true);
        ticker.start();
        System.out.println("Stand-in Paper server ready. Type help.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            try {
                s.handle(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
        }
        ticker.interrupt();
        s.stop();
        System.exit(0);
    }

    private synchronized void handle(String line) {
        String[] w = line.split("\\s+");
        String rest3 = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (w[0]) {
            case "help" -> System.out.println(HELP);
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> quit(w[1]);
            case "chat" -> chat(w[1], rest3);
            case "cmd" -> command(w[1], rest3);
            case "console" -> console(line.substring(8).trim());
            case "link" -> link(w[1], Integer.parseInt(w[2].replace("#", "")));
            case "click" -> {
                Map<String, String> inputs = new LinkedHashMap<>();
                String key = null;
                for (int i = 3; i < w.length; i++) {
                    int eq = w[i].indexOf('=');
                    if (eq > 0) inputs.put(key = w[i].substring(0, eq), w[i].substring(eq + 1));
                    else if (key != null) inputs.put(key, inputs.get(key) + " " + w[i]);
                }
                click(w[1], Integer.parseInt(w[2]), inputs);
            }
            case "use" -> use(w[1], java.util.Arrays.stream(w, 2, w.length).mapToInt(Integer::parseInt).toArray());
            case "hold" -> hold(w[1], Integer.parseInt(w[2]));
            case "sneak" -> sneak(w[1], w.length < 3 || w[2].equals("on"));
            case "inv" -> {
                Player p = online(w[1]);
                for (int i = 0; i < 36; i++) {
                    if (p.getInventory().getItem(i) != null) System.out.println("slot " + (i + 1) + (i == p.getInventory().getHeldItemSlot() ? " (held)" : "") + ": " + p.getInventory().getItem(i));
                }
            }
            case "break" -> System.out.println(breakBlock(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])) ? "broken" : "cancelled");
            case "move" -> System.out.println(move(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])) ? "moved" : "cancelled");
            case "tp" -> System.out.println(teleport(w[1], w[2], Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])) ? "teleported" : "cancelled");
            case "proxy" -> System.out.println(proxy(w[1], w[2], line.split("\\s+", 4)[3]) + " listener(s) got it");
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) server.getGlobalRegionScheduler().tick();
            }
            case "players" -> server.getOnlinePlayers().forEach(p -> System.out.println(p.getName() + (p.isOp() ? " (op) " : " ")
                    + p.getUniqueId() + " " + p.getLocation()));
            default -> System.out.println("Unknown; type help");
        }
    }
}
