/*
 * Stand-in for the mod-loader server that hosts the GameCraft mod engine: a plain ModPlatform
 * kept in memory (players, three worlds, placed blocks, seat entities, inventories, hotbars, open
 * dialogs) with one "server thread" that runs the engine, its main-thread tasks and its ticks.
 * What a player is shown is turned into plain text, printed when echo is on and queued per
 * player for shown(name). The in-process API (join, quit, command, say, click, hotbar, use,
 * breakBlock, item, clientMessage, tp, look, tick, stop) is what the console and the tests drive;
 * /gc lines go through the engine's own ModCommandRouter.
 */
package io.github.drarevex.gamecraft.stubs.mod;

import com.google.gson.JsonObject;
import io.github.drarevex.gamecraft.mod.ModCommandRouter;
import io.github.drarevex.gamecraft.mod.ModDialogSpec;
import io.github.drarevex.gamecraft.mod.ModGameEngine;
import io.github.drarevex.gamecraft.mod.ModPlatform;
import io.github.drarevex.gamecraft.mod.board2d.Board2DPage;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class ModHost implements ModPlatform {

    public static final List<String> WORLDS = List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");

    /** A hotbar control as the engine set it. */
    record Control(String itemId, String model, String name, String control, String actionType, String choice) {}

    /** A furniture item in a player's inventory. */
    record Item(String kind, String gameId, String name, String model) {}

    /** An entity holding a seat, such as a chair's marker. */
    record Seat(UUID worldId, double x, double y, double z, float yaw) {}

    static final class Player {
        final UUID id;
        final String name;
        final boolean op;
        UUID worldId = worldId(WORLDS.get(0));
        double x = 0.5, y = 64, z = 0.5;
        float yaw;
        int[] look;
        UUID seat;
        Object dialog;
        List<Item> items = new ArrayList<>();
        List<Item> stored;
        final Map<Integer, Control> hotbar = new HashMap<>();
        final List<String> shown = new ArrayList<>();

        Player(UUID id, String name, boolean op) { this.id = id; this.name = name; this.op = op; }
    }

    private final Path configDir;
    private final boolean echo;
    private final Logger logger = Logger.getLogger("GameCraft-ModHost");
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, String> blocks = new ConcurrentHashMap<>();
    private final Map<UUID, Seat> seats = new ConcurrentHashMap<>();
    private final List<Object[]> delayed = new ArrayList<>();
    private final ExecutorService server;
    private Thread serverThread;
    private long currentTick;
    private ModGameEngine engine;
    private ModCommandRouter router;

    /** Serves the engine from serverDir/config/gamecraft; echo prints everything shown to stdout. */
    public ModHost(Path serverDir, boolean echo) {
        this.configDir = serverDir.resolve("config").resolve("gamecraft");
        this.echo = echo;
        this.server = Executors.newSingleThreadExecutor(r -> serverThread = new Thread(r, "Server thread"));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { if (echo) System.out.println("[log " + r.getLevel() + "] " + r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    // ---- in-process API ----------------------------------------------------

    /** Creates the engine and starts it, as the mod loader does when the server starts. */
    public ModHost start() {
        try {
            onServer(() -> {
                engine = new ModGameEngine(this);
                router = new ModCommandRouter(engine);
                engine.start();
            });
        } catch (RuntimeException ex) {
            // A mod that fails to start stops the server, as the mod loader does.
            server.shutdown();
            throw ex;
        }
        return this;
    }

    public ModGameEngine engine() { return engine; }

    public UUID join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        onServer(() -> {
            players.put(id, new Player(id, name, op));
            engine.onPlayerJoin(id);
        });
        return id;
    }

    public void quit(String name) {
        onServer(() -> {
            Player p = require(name);
            engine.onPlayerQuit(p.id);
            players.remove(p.id);
        });
    }

    /** Runs a command line typed by the player, e.g. "/gc play". */
    public void command(String name, String line) {
        onServer(() -> {
            if (!router.dispatch(require(name).id, line)) show(require(name).id, "Unknown command: " + line);
        });
    }

    /** Chat typed by the player: match chat takes it, otherwise every online player sees it. */
    public void say(String name, String text) {
        onServer(() -> {
            Player p = require(name);
            if (!engine.onPlayerChat(p.id, text)) for (UUID to : players.keySet()) show(to, "<" + p.name + "> " + text);
        });
    }

    /** Clicks the n-th button (from 1) of the open dialog; values fill the dialog's inputs. */
    public void click(String name, int n, Map<String, String> values) {
        onServer(() -> {
            Player p = require(name);
            List<ModDialogSpec.ButtonSpec> buttons = buttons(p.dialog);
            if (n < 1 || n > buttons.size()) { show(p.id, "[no button " + n + "]"); return; }
            ModDialogSpec.ButtonSpec b = buttons.get(n - 1);
            Object dialog = p.dialog;
            p.dialog = null;
            if (b.isUrl()) { show(p.id, "[opens link] " + b.command()); return; }
            if (b.command() == null || b.command().isBlank()) {
                if (dialog instanceof Board2DPage) engine.handleClose2D(p.id);
                return;
            }
            String cmd = b.command();
            if (b.isTemplate() && dialog instanceof ModDialogSpec spec) {
                for (ModDialogSpec.InputSpec in : spec.inputs()) {
                    cmd = cmd.replace("$(" + in.key() + ")", values.getOrDefault(in.key(), initial(in)));
                }
            }
            if (!router.dispatch(p.id, cmd)) show(p.id, "Unknown command: " + cmd);
        });
    }

    /** Uses hotbar key 1-9, i.e. slot key-1. */
    public void hotbar(String name, int key) {
        onServer(() -> {
            Player p = require(name);
            Control c = p.hotbar.get(key - 1);
            if (c == null) show(p.id, "[hotbar " + key + " is empty]");
            else engine.sessionManager().useHotbarControl(p.id, c.control(), c.actionType(), c.choice());
        });
    }

    public void use(String name, int x, int y, int z) {
        onServer(() -> {
            Player p = require(name);
            if (!engine.handleBlockUse(p.id, p.worldId, x, y, z)) show(p.id, "[nothing happens]");
        });
    }

    public void breakBlock(String name, int x, int y, int z, boolean sneaking) {
        onServer(() -> {
            Player p = require(name);
            if (!engine.handleBlockBreak(p.id, p.worldId, x, y, z, sneaking)) {
                String was = blocks.remove(blockKey(p.worldId, x, y, z));
                show(p.id, "[broke " + (was == null ? "minecraft:air" : was) + "]");
            }
        });
    }

    /** Uses a furniture item from the inventory on the block position x y z. */
    public void item(String name, String kind, String gameId, int x, int y, int z) {
        onServer(() -> {
            Player p = require(name);
            if (p.items.stream().noneMatch(i -> i.kind().equals(kind) && i.gameId().equals(gameId))) {
                show(p.id, "[you hold no " + kind + " " + gameId + " item]");
                return;
            }
            engine.handleFurnitureItemUse(p.id, kind, gameId, p.worldId, x, y, z);
        });
    }

    /** A client-mod message: {"protocol":1,"kind":kind, …fields}. */
    public void clientMessage(String name, String kind, Map<String, String> fields) {
        JsonObject json = new JsonObject();
        json.addProperty("protocol", 1);
        json.addProperty("kind", kind);
        fields.forEach(json::addProperty);
        onServer(() -> engine.boardService().onClientMessage(require(name).id, json.toString()));
    }

    public void tp(String name, double x, double y, double z, String worldKey) {
        onServer(() -> {
            Player p = require(name);
            UUID w = worldIdForKey(worldKey == null ? worldKeyForId(p.worldId) : worldKey);
            if (w == null) { show(p.id, "[no world " + worldKey + "]"); return; }
            p.worldId = w; p.x = x; p.y = y; p.z = z; p.seat = null;
        });
    }

    /** Sets the block the player looks at; null looks at nothing. */
    public void look(String name, int[] xyz) {
        onServer(() -> require(name).look = xyz);
    }

    /** Runs n server ticks: due delayed tasks, then the engine's tick. */
    public void tick(int n) {
        // Ticks advance only when tick is called, each pass adding one tick and running the due
        // delayed tasks before engine.tick(). A running Minecraft server advances its ticks by
        // itself, about twenty a second, with no caller needed.
        for (int i = 0; i < n; i++) {
            onServer(() -> {
                currentTick++;
                List<Runnable> due = new ArrayList<>();
                delayed.removeIf(d -> (long) d[0] <= currentTick && due.add((Runnable) d[1]));
                due.forEach(Runnable::run);
                engine.tick();
            });
        }
    }

    /** Drains the plain-text lines the player has been shown since the last call. */
    public String shown(String name) {
        if (!server.isShutdown()) onServer(() -> { });
        synchronized (this) {
            Player p = require(name);
            String out = String.join("\n", p.shown);
            p.shown.clear();
            return out;
        }
    }

    /** Drains shown lines until they contain text or five seconds pass (for replies posted from IO threads). */
    public String awaitShown(String name, String text) throws InterruptedException {
        StringBuilder sb = new StringBuilder(shown(name));
        for (int i = 0; i < 250 && !sb.toString().contains(text); i++) {
            Thread.sleep(20);
            sb.append('\n').append(shown(name));
        }
        return sb.toString();
    }

    public List<String> inventory(String name) {
        return require(name).items.stream().map(Item::name).toList();
    }

    public String blockAt(String worldKey, int x, int y, int z) {
        return blocks.getOrDefault(blockKey(worldIdForKey(worldKey), x, y, z), "minecraft:air");
    }

    /** Closes the engine, as the mod loader does when the server stops. */
    public void stop() {
        if (server.isShutdown()) return;
        onServer(() -> engine.close());
        server.shutdown();
    }

    private void onServer(Runnable task) {
        if (Thread.currentThread() == serverThread) { task.run(); return; }
        try {
            server.submit(task).get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException ex) {
            if (ex.getCause() instanceof IllegalArgumentException iae) throw iae;
            throw new IllegalStateException(ex.getCause());
        }
    }

    private Player require(String name) {
        UUID id = findPlayerByName(name);
        if (id == null) throw new IllegalArgumentException("No player " + name + " is online");
        return players.get(id);
    }

    private synchronized void show(UUID playerId, String text) {
        Player p = players.get(playerId);
        if (p == null) return;
        for (String line : text.split("\n", -1)) {
            p.shown.add(line);
            if (echo) System.out.println("[" + p.name + "] " + line);
        }
    }

    private static String plain(String mini) {
        return MiniMessageParser.plainText(mini);
    }

    private static UUID worldId(String key) {
        return UUID.nameUUIDFromBytes(("world:" + key).getBytes(StandardCharsets.UTF_8));
    }

    private static String blockKey(UUID worldId, int x, int y, int z) {
        return worldId + ":" + x + ":" + y + ":" + z;
    }

    private static List<ModDialogSpec.ButtonSpec> buttons(Object dialog) {
        List<ModDialogSpec.ButtonSpec> list = new ArrayList<>();
        switch (dialog) {
            case ModDialogSpec.MultiAction m -> { list.addAll(m.actions()); list.add(m.exitAction()); }
            case ModDialogSpec.Confirmation c -> { list.add(c.yesButton()); list.add(c.noButton()); }
            case ModDialogSpec.Notice n -> list.add(n.actionButton());
            case Board2DPage page -> {
                list.addAll(page.actionButtons());
                // Clickable board cells come after the buttons, once per command (cells are drawn in layers).
                Map<String, String> cells = new LinkedHashMap<>();
                for (List<Board2DPage.Span> row : page.boardRows())
                    for (Board2DPage.Span s : row)
                        if (s.clickCommand() != null) cells.putIfAbsent(s.clickCommand(), s.hoverMini() == null ? "cell" : s.hoverMini());
                cells.forEach((cmd, hover) -> list.add(ModDialogSpec.ButtonSpec.runCommand(hover, "", 0, cmd)));
            }
            case null, default -> { }
        }
        return list;
    }

    /** The value a dialog sends for an input the player left as it was. */
    private static String initial(ModDialogSpec.InputSpec in) {
        return switch (in) {
            case ModDialogSpec.SingleOption o -> o.entries().stream().filter(ModDialogSpec.OptionEntry::initial).findFirst()
                    .orElse(o.entries().get(0)).id();
            case ModDialogSpec.NumberRange r -> r.initial() == Math.rint(r.initial()) ? Integer.toString((int) r.initial()) : Float.toString(r.initial());
            case ModDialogSpec.BoolToggle t -> t.initial() ? t.onTrue() : t.onFalse();
            case ModDialogSpec.TextInput t -> t.initial();
        };
    }

    private static String describe(ModDialogSpec.InputSpec in) {
        String choices = switch (in) {
            case ModDialogSpec.SingleOption o -> String.join(" | ", o.entries().stream().map(e -> e.id() + " (" + plain(e.displayMini()) + ")").toList());
            case ModDialogSpec.NumberRange r -> r.min() + " to " + r.max() + " by " + r.step();
            case ModDialogSpec.BoolToggle t -> t.onTrue() + " | " + t.onFalse();
            case ModDialogSpec.TextInput t -> "text";
        };
        return "  " + in.key() + " = " + initial(in) + "    " + plain(in.labelMini()) + ": " + choices;
    }

    private void showDialog(UUID playerId, String title, List<String> body, List<ModDialogSpec.InputSpec> inputs, Object dialog) {
        StringBuilder sb = new StringBuilder("[dialog] " + plain(title));
        for (String line : body) sb.append("\n  ").append(plain(line).replace("\n", "\n  "));
        for (ModDialogSpec.InputSpec in : inputs) sb.append('\n').append(describe(in));
        List<ModDialogSpec.ButtonSpec> buttons = buttons(dialog);
        for (int i = 0; i < buttons.size(); i++) {
            ModDialogSpec.ButtonSpec b = buttons.get(i);
            String cmd = b.command() == null || b.command().isBlank() ? "close" : b.command();
            sb.append("\n  [").append(i + 1).append("] ").append(plain(b.labelMini()).replace("\n", " • ")).append("  -> ").append(cmd);
        }
        players.get(playerId).dialog = dialog;
        show(playerId, sb.toString());
    }

    // ---- ModPlatform -------------------------------------------------------

    @Override public Path configDir() { return configDir; }
    @Override public Logger logger() { return logger; }
    @Override public String platformName() { return "Fabric"; }

    /** The GameCraft version, read from the descriptor the build stamps into the GameCraft jar. */
    @Override public String version() {
        try (InputStream in = ModGameEngine.class.getResourceAsStream("/plugin.yml")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                if (line.startsWith("version:")) return line.substring(8).trim().replace("'", "");
        } catch (Exception ignored) { }
        return "unknown";
    }

    @Override public void runMainThread(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else if (!server.isShutdown()) server.execute(task);
    }

    @Override public void runDelayedTicks(long ticks, Runnable task) {
        runMainThread(() -> delayed.add(new Object[]{currentTick + Math.max(1, ticks), task}));
    }

    @Override public boolean isOnline(UUID playerId) { return playerId != null && players.containsKey(playerId); }

    @Override public String playerName(UUID playerId) {
        Player p = playerId == null ? null : players.get(playerId);
        return p == null ? null : p.name;
    }

    @Override public UUID findPlayerByName(String name) {
        return players.values().stream().filter(p -> p.name.equalsIgnoreCase(name)).map(p -> p.id).findFirst().orElse(null);
    }

    @Override public Collection<UUID> onlinePlayerIds() { return List.copyOf(players.keySet()); }

    @Override public boolean isAdmin(UUID playerId) {
        Player p = players.get(playerId);
        return p != null && p.op;
    }

    @Override public PlayerPos playerPosition(UUID playerId) {
        Player p = playerId == null ? null : players.get(playerId);
        if (p == null) return null;
        return new PlayerPos(p.worldId, worldKeyForId(p.worldId), p.x, p.y, p.z, p.yaw,
                p.look != null, p.look == null ? 0 : p.look[0], p.look == null ? 0 : p.look[1], p.look == null ? 0 : p.look[2]);
    }

    @Override public UUID worldIdForKey(String worldKey) { return WORLDS.contains(worldKey) ? worldId(worldKey) : null; }

    @Override public String worldKeyForId(UUID worldId) {
        return WORLDS.stream().filter(k -> worldId(k).equals(worldId)).findFirst().orElse(null);
    }

    @Override public void sendChat(UUID playerId, String miniMessage) { show(playerId, plain(miniMessage)); }

    /**
     * In this stub the tooltip is ignored and the command only appears as text, so nothing can be
     * clicked and a test must run runCommand itself. In Minecraft the button shows the tooltip on
     * hover and runs the command when clicked.
     */
    @Override public void sendClickableChat(UUID playerId, String lineMiniMessage, String buttonTextMini, String runCommand, String tooltipMini) {
        show(playerId, plain(lineMiniMessage) + plain(buttonTextMini) + "  -> " + runCommand);
    }

    @Override public void sendActionBar(UUID playerId, String miniMessage) { show(playerId, "[action bar] " + plain(miniMessage)); }

    @Override public void sendTitle(UUID playerId, String titleMini, String subtitleMini) {
        show(playerId, "[title] " + plain(titleMini) + " / " + plain(subtitleMini));
    }

    /**
     * In this stub sounds are ignored and leave no line in shown. A Minecraft server plays the
     * sound to the player at the given volume and pitch.
     */
    @Override public void playSound(UUID playerId, String sound, float volume, float pitch) { }

    @Override public void updateBossBar(UUID playerId, String titleMini, String colorName) {
        updateBossBar(playerId, titleMini, colorName, 1f);
    }

    @Override public void updateBossBar(UUID playerId, String titleMini, String colorName, float progress) {
        show(playerId, "[boss bar " + colorName + " " + Math.round(progress * 100) + "%] " + plain(titleMini));
    }

    /**
     * In this stub this does nothing and shows no line, so clearing leaves no trace in shown. In
     * Minecraft, removing a boss bar takes it off the player's screen.
     */
    @Override public void clearBossBar(UUID playerId) { }

    @Override public void updateTabList(UUID playerId, String headerMini, String footerMini) {
        show(playerId, "[tab list]" + plain(headerMini).replace("\n", "\n  ") + plain(footerMini).replace("\n", "\n  "));
    }

    /**
     * In this stub this does nothing and shows no line. In Minecraft, a cleared tab list no longer
     * shows the earlier header and footer.
     */
    @Override public void clearTabList(UUID playerId) { }

    @Override public void sendScenePacket(UUID playerId, String jsonPayload) { show(playerId, "[scene packet] " + jsonPayload); }

    @Override public void sendFurniturePacket(UUID playerId, String jsonPayload) { show(playerId, "[furniture packet] " + jsonPayload); }

    /**
     * In this stub the icon model is ignored and the toast becomes one text line. A Minecraft
     * toast shows an item icon beside its title.
     */
    @Override public void sendFallbackToast(UUID playerId, String iconModel, String titleMini, String subtitleMini, String frame) {
        show(playerId, "[toast " + frame + "] " + plain(titleMini) + " - " + plain(subtitleMini));
    }

    @Override public void openDialog(UUID playerId, ModDialogSpec dialog) {
        showDialog(playerId, dialog.titleMini(), dialog.bodyMini(), dialog.inputs(), dialog);
    }

    @Override public void openBoard2DDialog(UUID playerId, Board2DPage page) {
        showDialog(playerId, page.titleMini(), List.of(page.headerMini(), page.footerMini()), List.of(), page);
    }

    @Override public void closeDialog(UUID playerId) {
        Player p = players.get(playerId);
        if (p != null && p.dialog != null) { p.dialog = null; show(playerId, "[dialog closed]"); }
    }

    /**
     * In this stub no pack is downloaded and sha1 is ignored. A Minecraft client fetches the pack
     * from url and checks it against the SHA-1 hash, and when required is set, a player who
     * declines is disconnected.
     */
    @Override public void sendResourcePackPrompt(UUID playerId, String url, String sha1, boolean required, String promptMini) {
        show(playerId, "[resource pack" + (required ? ", required" : "") + "] " + plain(promptMini) + " " + url);
    }

    @Override public boolean snapshotAndClearInventory(UUID playerId) {
        Player p = players.get(playerId);
        if (p == null || p.stored != null) return false;
        p.stored = p.items;
        p.items = new ArrayList<>();
        show(playerId, "[inventory put aside for the match]");
        return true;
    }

    @Override public void restoreInventory(UUID playerId) {
        Player p = players.get(playerId);
        if (p == null || p.stored == null) return;
        p.items = p.stored;
        p.stored = null;
        p.hotbar.clear();
        show(playerId, "[inventory restored]");
    }

    @Override public void setHotbarControl(UUID playerId, int slot, String itemId, String itemModel, String nameMini, String loreMini,
                                           String control, String actionType, String choice, boolean playable) {
        Player p = players.get(playerId);
        if (p == null) return;
        if (itemId == null) { p.hotbar.remove(slot); return; }
        p.hotbar.put(slot, new Control(itemId, itemModel, plain(nameMini), control, actionType, choice));
        show(playerId, "[hotbar " + (slot + 1) + "] " + plain(nameMini));
    }

    @Override public void giveFurnitureItem(UUID playerId, String kind, String gameId, String nameMini, String itemModel) {
        Player p = players.get(playerId);
        if (p == null) return;
        p.items.add(new Item(kind, gameId, plain(nameMini), itemModel));
        show(playerId, "[received item] " + plain(nameMini));
    }

    @Override public String placeFurnitureBlock(UUID worldId, int x, int y, int z, String kind) {
        String previous = blocks.put(blockKey(worldId, x, y, z), kind);
        return previous == null ? "minecraft:air" : previous;
    }

    @Override public void restoreBlock(UUID worldId, int x, int y, int z, String kind) {
        if (kind == null || kind.equals("minecraft:air")) blocks.remove(blockKey(worldId, x, y, z));
        else blocks.put(blockKey(worldId, x, y, z), kind);
    }

    @Override public UUID spawnSeatMarker(UUID worldId, double x, double y, double z, float yaw) {
        UUID id = UUID.randomUUID();
        seats.put(id, new Seat(worldId, x, y, z, yaw));
        return id;
    }

    @Override public void removeEntity(UUID worldId, UUID entityId) {
        if (seats.remove(entityId) == null) return;
        for (Player p : players.values()) if (entityId.equals(p.seat)) p.seat = null;
    }

    @Override public boolean sitPlayerOnMarker(UUID playerId, UUID markerId, UUID worldId) {
        Player p = players.get(playerId);
        Seat s = markerId == null ? null : seats.get(markerId);
        if (p == null || s == null || !s.worldId().equals(worldId)) return false;
        p.seat = markerId; p.worldId = worldId; p.x = s.x(); p.y = s.y(); p.z = s.z(); p.yaw = s.yaw();
        show(playerId, "[seated at " + s.x() + " " + s.y() + " " + s.z() + "]");
        return true;
    }

    @Override public void standPlayer(UUID playerId) {
        Player p = players.get(playerId);
        if (p != null && p.seat != null) { p.seat = null; show(playerId, "[stood up]"); }
    }
}
