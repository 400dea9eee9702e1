/*
 * Match jobs on the stand-in Paper server with checkers.jar, typed and clicked as players would:
 * a match against the computer from /gc play and from the setup dialog (2D board, boss bar, tab
 * list, moves by clicking and by /gc _choice, a move that is not yours), the hotbar controls and
 * forfeit, a two-player match won by forfeit and then in /gc stats and the leaderboard, quitting
 * mid-match, /gc mode with and without the client mod; then the start rules.
 */
package io.github.drarevex.gamecraft.paper.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.stubs.paper.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test calls start first, so every test gets its own server, module copy, config and stored
 * stats in a fresh folder; the fields below are filled by start and read by the helpers.
 */
class GameSessionManagerTest {
    /**
     * JUnit gives each test a new empty folder, which start uses as the server root, so
     * plugins/GameCraft is created under it.
     */
    @TempDir
    Path dir;
    StubServer server;
    Player alice;
    Player bob;

    /**
     * The module jar and config.yml must be in place before StubServer.start, because the plugin
     * reads them when it enables. The config argument is appended after the fixed manifest block,
     * so a test passes extra top-level YAML such as gameplay:, and an empty string keeps the
     * defaults.
     */
    private void start(String config) throws Exception {
        // createDirectories returns the modules folder, and its parent is plugins/GameCraft, the
        // plugin data folder that config.yml goes into.
        Path data = Files.createDirectories(dir.resolve("plugins/GameCraft/modules")).getParent();
        // The checkers.jar system property overrides the path; without it the jar is read from the
        // stubs/checkers build, so that module must be built first or Files.copy throws.
        Files.copy(Path.of(System.getProperty("checkers.jar", "../stubs/checkers/target/checkers.jar")), data.resolve("modules/checkers.jar"));
        Files.writeString(data.resolve("config.yml"), "manifest:\n  enabled: false\n" + config);
        server = StubServer.start(dir);
        alice = server.join("Alice", false);
        bob = server.join("Bob", false);
    }

    /**
     * server stays null when start threw before StubServer.start returned, so the check keeps the
     * cleanup from masking that error.
     */
    @AfterEach
    void stop() { if (server != null) server.stop(); }

    /**
     * Sends the line as that player and returns that player's output. The tests expect each read
     * to hold only output since the previous read: an empty shown("Alice") after her earlier board
     * output depends on it.
     */
    private String run(String name, String line) {
        server.command(name, line);
        return shown(name);
    }

    /**
     * The server is ticked twice before reading, so output the plugin sends on a later tick is
     * still caught by this read.
     */
    private String shown(String name) {
        server.tick(2);
        return String.join("\n", server.shown(name));
    }

    /**
     * Slot numbers follow the hotbar labels: 1 opens the forfeit confirm, 2 offers a draw and 3
     * reopens the 2D board.
     */
    private String use(String name, int slot) {
        server.hold(name, slot);
        server.use(name);
        return shown(name);
    }

    /** Clicks the board part labelled e.g. "D3 Red Piece". */
    private String clickPart(String name, String board, String label) {
        // Board text lists clickable parts as "[#<id>: <label>", and the group captures the id of
        // the first match only. The label is put into the pattern unescaped, so it must hold no
        // regex characters; the labels used here are letters, digits and spaces.
        Matcher m = Pattern.compile("\\[#(\\d+): " + label).matcher(board);
        // Passing the board as the message prints the whole text when the label is not found.
        assertTrue(m.find(), board);
        server.link(name, Integer.parseInt(m.group(1)));
        return shown(name);
    }

    /**
     * Reads the plugin's session service directly rather than chat text, so tests can get the
     * session id and check that a match is over; gives null when the player has no session.
     */
    private GameSession session(Player player) {
        GameCraftPlugin plugin = (GameCraftPlugin) server.server().getPluginManager().getPlugin("GameCraft");
        return plugin.services().sessions().getPlayerSession(player.getUniqueId()).orElse(null);
    }

    @Test
    void playComputerMovesByClickAndChoiceAndRefusesOthers() throws Exception {
        start("");
        // Alice plays Red, which moves first, so her board opens on her turn.
        String board = run("Alice", "/gc play checkers computer easy");
        assertTrue(board.contains("Checkers • 2D Board") && board.contains("✦ YOUR TURN • Red to move")
                && board.contains("Alice (You) vs 🤖 Computer (easy)"), board);
        assertTrue(board.contains("Your move • Red (100%, GREEN)") && board.contains("Hotbar: [1] Forfeit • [2] Status/Draw • [3] 2D Board"), board);
        // A move takes two clicks: the first selects the piece and the second picks the
        // destination, after which the move appears as d3-e4.
        String selected = clickPart("Alice", board, "D3 Red Piece");
        assertTrue(selected.contains("✦ YOUR TURN • Red: d3 selected"), selected);
        assertTrue(clickPart("Alice", selected, "E4 Empty").contains("Alice (Red): d3-e4"));
        // The id is read after the move, while Alice still has a session; /gc _choice and client
        // actions must name it.
        String sid = session(alice).sessionId().toString();
        // Bob has no seat in this session, so his choice gets no reply and sends Alice nothing.
        assertEquals("", run("Bob", "/gc _choice " + sid + " move square:e4"));
        assertTrue(shown("Alice").isEmpty());
        // After d3-e4 and the computer's answer it is Red's turn again, and square:e4 selects the
        // piece that just moved.
        assertTrue(run("Alice", "/gc _choice " + sid + " move square:e4").contains("Red: e4 selected"));
        // A destination the selected piece cannot reach gives no output.
        assertEquals("", run("Alice", "/gc _choice " + sid + " move destination:h8"));

        // Without mode arguments, /gc play opens the setup dialog instead of starting a match.
        run("Bob", "/gc play checkers");
        // The dialog text is read without ticking and is kept only for the failure message below.
        String dialog = String.join("\n", server.shown("Bob"));
        // Button 1 submits the dialog with these fields; seat 1 gives the computer Red, so the
        // computer has already moved when Bob's board appears on Black's turn.
        server.click("Bob", 1, Map.of("mode", "computer", "difficulty", "hard", "seat", "1"));
        String bobBoard = shown("Bob");
        assertTrue(bobBoard.contains("Computer (Red):") && bobBoard.contains("✦ YOUR TURN • Black to move"), dialog + bobBoard);
    }

    @Test
    void hotbarControlsAndForfeit() throws Exception {
        start("");
        // A stone in slot 0 checks that the hotbar controls replace the player's items for the
        // match and that the items are given back afterwards.
        alice.getInventory().setItem(0, ItemStack.of(Material.STONE));
        run("Alice", "/gc play checkers computer");
        assertEquals(Material.BARRIER, alice.getInventory().getItem(0).getType());
        // With no difficulty given, the computer still declines a draw offer.
        assertTrue(use("Alice", 2).contains("The computer declines the draw."));
        assertTrue(use("Alice", 3).contains("Checkers • 2D Board"));
        String confirm = use("Alice", 1);
        assertTrue(confirm.contains("Forfeit Match?") && confirm.contains("[2] Keep Playing"), confirm);
        // Button 1 of the confirm dialog forfeits; Keep Playing is button 2.
        server.click("Alice", 1, Map.of());
        String end = shown("Alice");
        assertTrue(end.contains("Alice forfeited the match.") && end.contains("[title] Checkers Ended"), end);
        assertEquals(Material.STONE, alice.getInventory().getItem(0).getType());
        // Once the match has ended the session is gone, so a second forfeit is refused.
        assertTrue(session(alice) == null && run("Alice", "/gc forfeit").contains("not in an active game"));
    }

    /**
     * The room commands must run in this order: open, invite, accept, start. Bob's pending output
     * is read at the end, so tests see only what follows the start.
     */
    private void pvp() {
        run("Alice", "/gc play checkers room");
        run("Alice", "/gc invite Bob");
        run("Bob", "/gc accept Alice");
        run("Alice", "/gc start");
        shown("Bob");
    }

    @Test
    void twoPlayerWinRecordsStatsAndLeaderboard() throws Exception {
        start("");
        pvp();
        // Bob forfeits, so Alice wins, and Bob's own output names her.
        String lost = run("Bob", "/gc forfeit");
        assertTrue(lost.contains("🏆 Checkers Finished! Winner: ") && lost.contains("Match Over / Alice won Checkers"), lost);
        assertTrue(shown("Alice").contains("[title] 🏆 Victory! / You won Checkers!"));
        // One win between equal 1000 ratings moves each player by 16, giving 1016 to Alice and 984
        // to Bob.
        String stats = awaitShown("Alice", "/gc stats", "1016 ELO");
        assertTrue(stats.contains("◆ Checkers 1016 ELO | 1W-0L-0D"), stats);
        String board = awaitShown("Bob", "/gc lb checkers", "984 ELO");
        // The leaderboard lists the higher rating first.
        assertTrue(board.indexOf("Alice — 1016 ELO") < board.indexOf("Bob — 984 ELO"), board);
    }

    /** Storage answers off the main thread: the command is typed again until its answer holds the text. */
    private String awaitShown(String name, String line, String text) throws InterruptedException {
        // It makes up to 100 retries 20 ms apart, about two seconds in all, and returns the last
        // text even without a match, so the caller's assertion shows it. Each retry also appends
        // shown(name), which catches an answer that arrives after the command's own read.
        String seen = run(name, line);
        for (int i = 0; i < 100 && !seen.contains(text); i++) {
            Thread.sleep(20);
            seen = run(name, line) + shown(name);
        }
        return seen;
    }

    @Test
    void quitMidMatchEndsIt() throws Exception {
        start("");
        pvp();
        // Bob leaving mid-match ends it in Alice's favour and clears his hotbar controls, so his
        // slot 0 is empty.
        server.quit("Bob");
        String seen = shown("Alice");
        assertTrue(seen.contains("Bob disconnected.") && seen.contains("Winner: You"), seen);
        assertTrue(session(alice) == null && bob.getInventory().getItem(0) == null);
    }

    @Test
    void modeSwitchWithAndWithoutClientMod() throws Exception {
        start("");
        run("Alice", "/gc play checkers computer");
        // Before any hello on gamecraft:scene, Alice counts as having no client mod, so 3D is
        // refused.
        assertTrue(run("Alice", "/gc mode 3d").contains("3D mode requires the optional GameCraft Fabric or NeoForge client mod."));
        // A protocol 1 hello registers Alice's client mod, and the reply sends a scene for the
        // running match.
        server.proxy("Alice", "gamecraft:scene", "{\"protocol\":1,\"kind\":\"hello\"}");
        String hello = shown("Alice");
        assertTrue(hello.contains("\"kind\":\"scene\""), hello);
        String to3d = run("Alice", "/gc mode 3d");
        // Switching to 3D closes the open 2D dialog.
        assertTrue(to3d.contains("render mode set to 3D") && to3d.contains("[dialog closed]"), to3d);
        assertTrue(run("Alice", "/gc mode 2d").contains("Checkers • 2D Board"));
        assertTrue(run("Alice", "/gc mode auto").contains("render mode set to Auto"));
        String sid = session(alice).sessionId().toString();
        // A client action names the session, action type and choice, the same fields as /gc
        // _choice, and it selects d3 the same way.
        server.proxy("Alice", "gamecraft:scene", "{\"protocol\":1,\"kind\":\"action\",\"session\":\"" + sid + "\",\"actionType\":\"move\",\"choice\":\"square:d3\"}");
        assertTrue(shown("Alice").contains("Red: d3 selected"));
        String end = run("Alice", "/gc forfeit") + shown("Alice");
        // When the match ends, the client gets a toast with the checkers icon and a clear message
        // for the scene.
        assertTrue(end.contains("\"kind\":\"toast\",\"icon\":\"table-checkers\"") && end.contains("\"kind\":\"clear\""), end);
    }

    @Test
    void startRules() throws Exception {
        // With 2D turned off in the config, the calls below only succeed once both players have
        // sent the client hello.
        start("gameplay:\n  enable-2d-mode: false\n");
        var sessions = ((GameCraftPlugin) server.server().getPluginManager().getPlugin("GameCraft")).services().sessions();
        var origin = new io.github.drarevex.gamecraft.api.GameLocation(alice.getWorld().getUID(), 0, 64, 0);
        var ids = List.of(alice.getUniqueId(), bob.getUniqueId());
        // With true as the fifth argument, the same two players are refused on seat count.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> sessions.createSession("checkers", ids, "easy", origin, true, 2))
                .getMessage().contains("Seat count"));
        // With false, the only refusal is that 2D is off while neither player has the client mod.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> sessions.createSession("checkers", ids, "easy", origin, false, 2))
                .getMessage().contains("2D mode is disabled"));
        server.proxy("Alice", "gamecraft:scene", "{\"protocol\":1,\"kind\":\"hello\"}");
        server.proxy("Bob", "gamecraft:scene", "{\"protocol\":1,\"kind\":\"hello\"}");
        // After both hellos the same call succeeds, and Bob is now seated in it.
        GameSession game = sessions.createSession("checkers", ids, "easy", origin, false, 2);
        // Bob is already in a game, so a second session fails with IllegalStateException, not
        // IllegalArgumentException.
        assertTrue(assertThrows(IllegalStateException.class, () -> sessions.createSession("checkers", List.of(bob.getUniqueId()), "easy", origin, true, 2))
                .getMessage().contains("already in a game session"));
        GameBoardServiceImpl boards = ((GameCraftPlugin) server.server().getPluginManager().getPlugin("GameCraft")).boardService();
        // It is Alice's turn: Bob may still offer a draw but may not pick a square, while Alice
        // may pick b3.
        assertTrue(boards.isValidChoice(game.sessionId(), bob.getUniqueId(), "move", "draw-offer"));
        assertFalse(boards.isValidChoice(game.sessionId(), bob.getUniqueId(), "move", "square:b3"));
        assertTrue(boards.isValidChoice(game.sessionId(), alice.getUniqueId(), "move", "square:b3"));
        // Moved 100 blocks away from the origin on both horizontal axes, Alice sends the same b3
        // choice that isValidChoice accepted, and it now selects nothing.
        server.move("Alice", 100, 64, 100);
        server.proxy("Alice", "gamecraft:scene", "{\"protocol\":1,\"kind\":\"action\",\"session\":\"" + game.sessionId() + "\",\"actionType\":\"move\",\"choice\":\"square:b3\"}");
        assertFalse(shown("Alice").contains("b3 selected"));
    }
}
