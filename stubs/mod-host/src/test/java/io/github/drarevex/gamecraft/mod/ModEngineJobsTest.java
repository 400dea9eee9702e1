/*
 * The mod engine's jobs, run through the mod-loader host stand-in the way players run them: typed
 * /gc lines, dialog clicks, hotbar use, block and item use, client-mod messages and ticks, with the
 * checkers stand-in jar in modules/ and manifest.xml served from 127.0.0.1. Then the rules those
 * jobs rest on: admin gating, usage lines and refusals.
 */
package io.github.drarevex.gamecraft.mod;

import com.sun.net.httpserver.HttpServer;
import io.github.drarevex.gamecraft.stubs.mod.ModHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class ModEngineJobsTest {
    /**
     * JUnit gives each test a new empty folder, so module jars, config, storage and database files
     * never carry over between tests.
     */
    @TempDir Path dir;
    HttpServer web;
    ModHost host;
    UUID alice, bob;

    /**
     * Runs before every test: serve the manifest, lay out config/gamecraft with the checkers
     * module and a config pointing at that server, start the host, then join both players.
     */
    @BeforeEach
    void start() throws Exception {
        // Port 0 makes the OS pick a free port, so the URL written into config.yml must read the
        // real port back from web.getAddress().
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A manifest with latest version 9.0.0 and one active announcement aimed at all players,
        // with empty version bounds; the news and update test looks for its title, message and
        // that version number.
        byte[] xml = ("<manifest><schema>1</schema><latestCoreVersion>9.0.0</latestCoreVersion><announcements><announcement>"
                + "<id>n1</id><target>all</target><active>true</active><minVersion></minVersion><maxVersion></maxVersion>"
                + "<level>warning</level><title>Maintenance</title><message>Server restarts at noon</message></announcement>"
                + "</announcements></manifest>").getBytes(StandardCharsets.UTF_8);
        // The content length sent equals xml.length, and the exchange is closed after the body is
        // written.
        web.createContext("/manifest.xml", ex -> { ex.sendResponseHeaders(200, xml.length); ex.getResponseBody().write(xml); ex.close(); });
        web.start();
        Path config = dir.resolve("config/gamecraft");
        Files.createDirectories(config.resolve("modules"));
        // The checkers module jar path comes from the checkers.jar system property; if the build
        // does not set it, Path.of(null) throws a NullPointerException and every test fails here.
        Files.copy(Path.of(System.getProperty("checkers.jar")), config.resolve("modules/checkers.jar"));
        // The manifest URL is built from the port chosen above, so config.yml must be written
        // after web.start() and before the host starts and reads it.
        Files.writeString(config.resolve("config.yml"), "manifest:\n  url: http://127.0.0.1:" + web.getAddress().getPort()
                + "/manifest.xml\n  allow-custom-hosts: true\n");
        // Every test expects Alice to be the only operator: the help, furniture and admin tests
        // check that Bob is refused the operator-only commands.
        host = new ModHost(dir, false).start();
        alice = host.join("Alice", true);
        bob = host.join("Bob", false);
    }

    /**
     * Runs after every test; the host is stopped first while the manifest server is still
     * reachable, then the server is stopped with no delay.
     */
    @AfterEach
    void stop() {
        host.stop();
        web.stop(0);
    }

    /**
     * Sends a typed line as the player and returns what that player has been shown. The tests
     * treat each host.shown call as the output since the previous read, which is why the stats
     * test calls it once only to throw old text away.
     */
    String run(String name, String line) {
        host.command(name, line);
        return host.shown(name);
    }

    /** Number of the last dialog button whose line holds the label. */
    static int button(String shown, String label) {
        // Matches "[n] " followed by any text on the same line that contains the label; the label
        // is quoted, so characters such as "/" or "+" in "Play / Create Room" or "Blitz 3+2" match
        // literally.
        Matcher m = Pattern.compile("\\[(\\d+)] [^\\n]*" + Pattern.quote(label)).matcher(shown);
        int n = -1;
        while (m.find()) n = Integer.parseInt(m.group(1));
        // The loop keeps the last match, so for "[1] Back\n[4] Join Alice's Checkers (1/2)" and
        // the label "Join" the result is 4; no match leaves -1 and fails the test, and so would a
        // button numbered 0.
        assertTrue(n > 0, "no button " + label + " in\n" + shown);
        return n;
    }

    /**
     * Finds the labelled button in the text shown before, presses it with the given input values,
     * and returns the player's new output, so clicks can be chained dialog to dialog.
     */
    String click(String name, String shown, String label, Map<String, String> values) {
        host.click(name, button(shown, label), values);
        return host.shown(name);
    }

    /**
     * orElseThrow throws NoSuchElementException if the player has no session, so call this only
     * after a match or room has started.
     */
    String sessionId(UUID player) {
        return host.engine().sessionManager().getPlayerSession(player).orElseThrow().sessionId().toString();
    }

    /**
     * Opens the checkers setup dialog and presses Play with mode=computer and seat=0, returning
     * the first board Alice is shown.
     */
    String launchVsComputer() {
        String setup = run("Alice", "/gc _setup checkers");
        return click("Alice", setup, "Play / Create Room", Map.of("mode", "computer", "seat", "0"));
    }

    @Test
    void helpStatusAndModules() {
        String help = run("Alice", "/gc");
        // Alice is an operator, so her help lists the furniture command; Bob's help must not list
        // it.
        assertTrue(help.contains("/gc play — Lobby Dialog") && help.contains("/gc furniture table|chair|give|remove"), help);
        assertFalse(run("Bob", "/gc help").contains("/gc furniture"));
        String status = run("Alice", "/gc status");
        assertTrue(status.contains("Loaded modules: 1") && status.contains("Platform: Fabric 26.2"), status);
        assertTrue(run("Bob", "/gc modules").contains("◆ Checkers v1.0.0"));
    }

    @Test
    void lobbyFlagPickerSetupAndSoloRefusal() {
        // Alice has no country flag yet, so /gc play first opens the flag picker; searching fills
        // the query input, and choosing a result leads on to the lobby.
        String picker = run("Alice", "/gc play");
        assertTrue(picker.contains("Select Country Flag"), picker);
        String found = click("Alice", picker, "Search", Map.of("query", "Japan"));
        String lobby = click("Alice", found, "Japan", Map.of());
        assertTrue(lobby.contains("Country flag set to") && lobby.contains("GameCraft Lobby"), lobby);
        String setup = click("Alice", lobby, "Checkers", Map.of());
        assertTrue(setup.contains("Checkers Setup") && setup.contains("mode = computer"), setup);
        assertTrue(click("Alice", setup, "Back", Map.of()).contains("GameCraft Lobby"));
        // A solo launch with one player must be refused by the checkers module's minimum of 2
        // players.
        assertTrue(run("Alice", "/gc _launch checkers solo medium 1 0 false").contains("Checkers requires at least 2 players"));
    }

    @Test
    void vsComputerMatchMovesHotbarAndForfeit() {
        String board = launchVsComputer();
        // A vs-computer match starts on Alice's turn, puts her inventory aside, and gives her
        // hotbar controls with Forfeit in slot 1.
        assertTrue(board.contains("[inventory put aside for the match]") && board.contains("[hotbar 1] ✕ Forfeit")
                && board.contains("YOUR TURN"), board);
        String sid = sessionId(alice);
        // A move is two choices on the same session: select the source square, then the
        // destination, after which the computer replies at once.
        assertTrue(run("Alice", "/gc _choice " + sid + " move square:b3").contains("Red: b3 selected"));
        String moved = run("Alice", "/gc _choice " + sid + " move destination:c4");
        assertTrue(moved.contains("Alice (Red): b3-c4") && moved.contains("Computer (Black)"), moved);
        // Hotbar slot 2 offers a draw, which the computer refuses; slot 1 only opens a
        // confirmation dialog, and the forfeit happens on its button.
        host.hotbar("Alice", 2);
        assertTrue(host.shown("Alice").contains("The computer declines the draw."));
        host.hotbar("Alice", 1);
        String confirm = host.shown("Alice");
        assertTrue(confirm.contains("Forfeit Match?"), confirm);
        String end = click("Alice", confirm, "Forfeit Match", Map.of());
        assertTrue(end.contains("Alice forfeited the match.") && end.contains("[inventory restored]"), end);
        // After a forfeit the session is gone and the inventory is restored.
        assertTrue(host.engine().sessionManager().getActiveSessions().isEmpty());
    }

    @Test
    void clientModMessagesAndLeavingTheMatchWorld() throws Exception {
        // The hello message gives Alice a client-mod ack; without it /gc mode 3d is refused, as
        // Bob's case in the mode test shows.
        host.clientMessage("Alice", "hello", Map.of());
        assertTrue(host.shown("Alice").contains("\"kind\":\"hello_ack\""));
        assertTrue(run("Alice", "/gc mode 3d").contains("render mode set to 3D"));
        String start = launchVsComputer();
        // In 3D mode the board is sent as a scene packet, and no dialog is shown.
        assertTrue(start.contains("[scene packet]") && !start.contains("[dialog]"), start);
        String sid = sessionId(alice);
        // The client-mod action carries the session id and the choice as key/value pairs, and is
        // handled like the typed /gc _choice line.
        host.clientMessage("Alice", "action", Map.of("session", sid, "actionType", "move", "choice", "square:d3"));
        assertTrue(host.shown("Alice").contains("Red: d3 selected"));
        host.clientMessage("Alice", "open_hand", Map.of("session", sid));
        host.hotbar("Alice", 3);
        String shown = host.shown("Alice");
        // Opening the hand in a checkers match gives the not-ready message, and hotbar slot 3
        // opens the match controls dialog.
        assertTrue(shown.contains("Your UNO hand is not ready right now.") && shown.contains("Match Controls"), shown);
        // Alice is teleported into the nether dimension; the notice only comes after a tick, so
        // awaitShown waits for it instead of reading at once.
        host.tp("Alice", 0, 64, 0, "minecraft:the_nether");
        host.tick(1);
        assertTrue(host.awaitShown("Alice", "left the match dimension").contains("Alice left the match dimension."));
    }

    @Test
    void playerClockWithIncrementAutoMovesOnTimeOut() {
        // A two-player room with a player clock and auto-move; the tick counts below pin the exact
        // tick on which each clock runs out.
        run("Alice", "/gc _launch checkers room medium 2 0 false clock-10-3 auto-move");
        run("Alice", "/gc invite Bob");
        run("Bob", "/gc accept Alice");
        run("Alice", "/gc start");
        host.tick(100);
        run("Alice", "/gc _choice " + sessionId(alice) + " move square:b3");
        run("Alice", "/gc _choice " + sessionId(alice) + " move destination:c4");
        // Bob's clock must still be running after 199 ticks of his turn and must run out on the
        // next tick, when the computer moves for him.
        host.tick(199);
        assertFalse(host.shown("Bob").contains("ran out of time"));
        host.tick(1);
        String auto = host.shown("Bob");
        assertTrue(auto.contains("Bob (Black) ran out of time; the computer moves for them.") && auto.contains("Bob (Black): "), auto);
        // Alice spent 100 ticks before her move, yet her clock lasts 160 more ticks of her turn:
        // nothing at 159, timeout at 160, the extra coming from the increment.
        host.tick(159);
        assertFalse(host.shown("Alice").contains("Alice (Red) ran out of time"));
        host.tick(1);
        assertTrue(host.shown("Alice").contains("Alice (Red) ran out of time; the computer moves for them."));
    }

    @Test
    void roomsInviteAcceptLeaveStartCancelAndTimer() {
        // Timer commands need a hosted room, and both forms are refused before one exists.
        assertTrue(run("Alice", "/gc timer").contains("Host a room first"));
        assertTrue(run("Alice", "/gc _room_timer_apply eliminate 5+3").contains("Host a multiplayer room first with /gc play."));
        String room = run("Alice", "/gc _launch checkers room medium 2 0 false unlimited eliminate");
        assertTrue(room.contains("Multiplayer Room") && room.contains("You (Alice)"), room);
        assertTrue(run("Alice", "/gc timer 5+3").contains("5+3"));
        String presets = run("Alice", "/gc _room_timer_ui");
        // Nested clicks: the preset dialog, then the Blitz preset, then the Custom Time button,
        // whose custom_time input is filled when Apply is pressed.
        String custom = click("Alice", click("Alice", presets, "Blitz 3+2", Map.of()), "Custom Time", Map.of());
        String applied = click("Alice", custom, "Apply Timer", Map.of("custom_time", "7+4"));
        assertTrue(applied.contains("Timer: ⏱ 7+4"), applied);
        String candidates = click("Alice", applied, "Invite Online Players", Map.of());
        assertTrue(click("Alice", candidates, "Bob", Map.of()).contains("Invite sent to Bob"));
        assertTrue(host.shown("Bob").contains("Game Invite!"));
        String invites = run("Bob", "/gc _inv");
        // Bob joins through the invites dialog, leaves, and is then invited again by typed
        // commands before the match starts.
        assertTrue(click("Bob", invites, "Join Alice's Checkers (1/2)", Map.of()).contains("You joined Alice's Checkers room!"));
        String member = run("Bob", "/gc room");
        assertTrue(click("Bob", member, "Leave Room", Map.of()).contains("You left the Checkers room."));
        run("Alice", "/gc invite Bob");
        run("Bob", "/gc accept Alice");
        run("Alice", "/gc start");
        // Once the match starts, chat goes to the private match channel, shown as "name: text";
        // after /gc chat it goes to global chat, shown as "<name> text".
        assertTrue(host.shown("Bob").contains("Switched to private Checkers match channel"));
        host.say("Bob", "good luck");
        assertTrue(host.shown("Alice").contains("Bob: good luck"));
        assertTrue(run("Bob", "/gc chat").contains("Switched to Global Chat"));
        host.say("Bob", "hello all");
        assertTrue(host.shown("Alice").contains("<Bob> hello all"));
        // An opponent disconnecting ends the match for the other player and restores their
        // inventory.
        host.quit("Bob");
        String end = host.shown("Alice");
        assertTrue(end.contains("Bob disconnected.") && end.contains("[inventory restored]"), end);
        // The same host can open a new room after a match; cancelling it closes the room for its
        // members.
        run("Alice", "/gc _launch checkers room medium 2 0 false");
        assertTrue(run("Alice", "/gc cancel").contains("room was closed by its host"));
    }

    @Test
    void furniturePlaceGiveUseProtectRemoveAndSit() {
        // The table goes where Alice looks, and one of its slabs is expected at 11,64,11, one
        // block up and diagonal from the looked-at block.
        host.look("Alice", new int[]{10, 63, 10});
        assertTrue(run("Alice", "/gc furniture table checkers").contains("Placed Checkers 3×3 table!"));
        assertEquals("table_slab", host.blockAt("minecraft:overworld", 11, 64, 11));
        assertTrue(run("Alice", "/gc furniture give chair checkers Bob").contains("Gave Checkers Chair to Bob"));
        assertEquals("[Checkers Chair]", host.inventory("Bob").toString());
        // Only operators may place furniture from an item, even when holding one.
        host.item("Bob", "chair", "checkers", 10, 64, 13);
        assertTrue(host.shown("Bob").contains("Only operators can place GameCraft furniture."));
        run("Alice", "/gc furniture give chair checkers");
        host.item("Alice", "chair", "checkers", 10, 64, 13);
        assertTrue(host.shown("Alice").contains("Placed Checkers chair!"));
        // Using the chair seats Bob at the given seat point; /gc sit from a nearby spot also seats
        // him.
        host.use("Bob", 10, 64, 13);
        assertTrue(host.shown("Bob").contains("[seated at 10.5 64.48 13.5]"));
        assertTrue(run("Bob", "/gc stand").contains("[stood up]"));
        host.tp("Bob", 10, 64, 12, null);
        assertTrue(run("Bob", "/gc sit").contains("[seated"));
        // A non-operator cannot break furniture, even sneaking; using the table instead opens the
        // lobby flow, so it starts at the flag picker.
        host.breakBlock("Bob", 10, 64, 10, true);
        assertTrue(host.shown("Bob").contains("GameCraft furniture is protected."));
        host.use("Bob", 10, 64, 10);
        assertTrue(host.shown("Bob").contains("Select Country Flag"));
        // Breaking one table block as an operator removes the whole table, including the slab at
        // 11,64,11.
        host.breakBlock("Alice", 10, 64, 10, true);
        assertTrue(host.shown("Alice").contains("Removed GameCraft furniture."));
        assertEquals("minecraft:air", host.blockAt("minecraft:overworld", 11, 64, 11));
        host.look("Alice", new int[]{10, 64, 13});
        assertTrue(run("Alice", "/gc furniture remove").contains("Removed GameCraft furniture."));
        // A second remove on the same spot finds nothing to remove.
        assertTrue(run("Alice", "/gc furniture remove").contains("not part of a GameCraft table or chair"));
    }

    @Test
    void modeFlagStatsAndLeaderboard() throws Exception {
        // Bob never sent the client hello, so 3D mode is refused, and an unknown mode name is
        // rejected.
        assertTrue(run("Bob", "/gc mode").contains("Current view mode: 2D Dialog"));
        assertTrue(run("Bob", "/gc mode 3d").contains("3D mode requires the GameCraft client mod"));
        assertTrue(run("Bob", "/gc mode sideways").contains("Unknown view mode"));
        assertTrue(run("Bob", "/gc flag japan").contains("Country flag set to"));
        // A flag name with no match opens the picker's search with that query filled in.
        assertTrue(run("Bob", "/gc flag Atlantis").contains("query = Atlantis"));
        run("Alice", "/gc _launch checkers room medium 2 0 false");
        run("Alice", "/gc invite Bob");
        run("Bob", "/gc accept");
        run("Alice", "/gc start");
        assertTrue(run("Bob", "/gc forfeit").contains("Bob forfeited the match."));
        // The outcome is written on an IO thread; wait for it before asking for stats.
        for (int i = 0; i < 250 && host.engine().database().loadAllPlayerStats(alice).toCompletableFuture().join().isEmpty(); i++) Thread.sleep(20);
        host.shown("Alice");
        host.command("Alice", "/gc stats");
        // The stats dialog is built off the command thread, so awaitShown waits for text naming
        // the game.
        String profile = host.awaitShown("Alice", "Checkers");
        assertTrue(profile.contains("Player Profile & Stats") && profile.contains("Checkers 1016 ELO 1W-0L-0D"), profile);
        host.command("Alice", "/gc stats Bob");
        assertTrue(host.awaitShown("Alice", "Checkers").contains("Country: Japan"));
        host.command("Bob", "/gc lb checkers wins");
        String lb = host.awaitShown("Bob", "Leaderboard");
        assertTrue(lb.contains("Checkers Leaderboard • WINS") && lb.contains("Alice — 1016 ELO 1W-0L-0D"), lb);
    }

    @Test
    void newsJoinAnnouncementsAndUpdateCheck() throws Exception {
        // The manifest is fetched in the background; this waits up to about five seconds for a
        // cached copy before ticking, which delivers the announcement to Bob.
        for (int i = 0; i < 250 && host.engine().manifestService().cached().isEmpty(); i++) Thread.sleep(20);
        host.tick(60);
        assertTrue(host.awaitShown("Bob", "Maintenance").contains("Server restarts at noon"));
        assertTrue(run("Bob", "/gc news").contains("Maintenance — Server restarts at noon"));
        host.command("Alice", "/gc update");
        assertTrue(host.awaitShown("Alice", "Latest").contains("9.0.0 (Update available!)"));
    }

    @Test
    void moduleStorageAndStatsFileFailuresKeepTheData() throws Exception {
        var storage = host.engine().storage();
        // Module storage round-trips bytes per module and key; each module's data lives in
        // storage/<module>.json.
        storage.put("checkers", "best", "42".getBytes(StandardCharsets.UTF_8)).toCompletableFuture().join();
        assertEquals("42", new String(storage.get("checkers", "best").toCompletableFuture().join().orElseThrow(), StandardCharsets.UTF_8));
        Path ranks = dir.resolve("config/gamecraft/storage/ranks.json");
        // A broken JSON file makes put fail through the future, and the file is left exactly as it
        // was.
        Files.writeString(ranks, "{\"a\":");
        assertThrows(CompletionException.class, () -> storage.put("ranks", "b", new byte[]{1}).toCompletableFuture().join());
        assertEquals("{\"a\":", Files.readString(ranks));
        // A directory where the file should be also makes put fail.
        Files.createDirectories(dir.resolve("config/gamecraft/storage/unsaved.json"));
        assertThrows(CompletionException.class, () -> storage.put("unsaved", "b", new byte[]{1}).toCompletableFuture().join());
        host.stop();
        Path db = dir.resolve("config/gamecraft/database/gamecraft-db.json");
        // A broken database file stops a new host from starting with IllegalStateException, and
        // the file is left untouched.
        Files.writeString(db, "{\"profiles\": [");
        host = new ModHost(dir, false);
        assertThrows(IllegalStateException.class, host::start);
        assertEquals("{\"profiles\": [", Files.readString(db));
    }

    @Test
    void closeEndsMatchesAndRemovesTheirTable() {
        launchVsComputer();
        // A vs-computer match places its table at 0,64,5; stopping the host ends the match,
        // restores the inventory, and clears the table.
        assertEquals("table_slab", host.blockAt("minecraft:overworld", 0, 64, 5));
        host.stop();
        assertTrue(host.shown("Alice").contains("[inventory restored]"));
        assertEquals("minecraft:air", host.blockAt("minecraft:overworld", 0, 64, 5));
    }

    @Test
    void adminGatingUsageLinesAndRefusals() throws Exception {
        // Bob is refused the operator commands, malformed commands get usage lines, and commands
        // that need a room, invite or match are refused without one.
        assertTrue(run("Bob", "/gc reload").contains("Only operators can run /gc reload."));
        assertTrue(run("Bob", "/gc furniture remove").contains("Only operators can run /gc furniture."));
        assertTrue(run("Bob", "/gc invite").contains("Usage: /gc invite ‹player›"));
        assertTrue(run("Alice", "/gc furniture").contains("Usage: /gc furniture table"));
        assertTrue(run("Alice", "/gc update module").contains("Usage: /gc update module"));
        assertTrue(run("Bob", "/gc dance").contains("Unknown GameCraft command"));
        assertTrue(run("Bob", "/gc start").contains("Host a multiplayer room first"));
        assertTrue(run("Bob", "/gc accept Alice").contains("don't have an active GameCraft invite"));
        assertTrue(run("Bob", "/gc forfeit").contains("not in an active GameCraft match"));
        // Disabling a module is written into config.yml, and a reload follows.
        assertTrue(run("Alice", "/gc disable checkers").contains("Marked checkers as disabled"));
        assertTrue(Files.readString(dir.resolve("config/gamecraft/config.yml")).contains("checkers"));
        assertTrue(run("Alice", "/gc reload").contains("reloaded"));
    }
}
