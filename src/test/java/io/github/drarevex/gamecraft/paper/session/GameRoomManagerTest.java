/*
 * Room jobs on the stand-in Paper server with checkers.jar, typed and clicked as players would:
 * hosting from the setup dialog and by /gc play checkers room, inviting by name and from the
 * candidates dialog, accepting from the invitations dialog and by /gc accept, the room views, the
 * timer by command and dialogs, a clock running out, start, leave, cancel, the refusals, a host
 * quitting, a player on another server of a proxy network; then which invite counts and the host's
 * chosen seat.
 */
package io.github.drarevex.gamecraft.paper.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.drarevex.gamecraft.stubs.paper.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts with manifest fetching off and three non-op players, then drives rooms by
 * commands and by numbered dialog buttons, ticking once before reading output.
 */
class GameRoomManagerTest {
    @TempDir
    Path dir;
    StubServer server;

    /**
     * The config argument is appended after the manifest block, so it must begin at top-level
     * indentation.
     */
    private void start(String config) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/GameCraft/modules")).getParent();
        Files.copy(Path.of(System.getProperty("checkers.jar", "../stubs/checkers/target/checkers.jar")), data.resolve("modules/checkers.jar"));
        Files.writeString(data.resolve("config.yml"), "manifest:\n  enabled: false\n" + config);
        server = StubServer.start(dir);
        for (String name : new String[]{"Alice", "Bob", "Carol"}) server.join(name, false);
    }

    /**
     * hostInviting starts the server itself, so tests that call it must not call start too.
     */
    private void hostInviting(String... names) throws Exception {
        start("");
        run("Alice", "/gc play checkers room");
        for (String name : names) run("Alice", "/gc invite " + name);
    }

    @AfterEach
    void stop() { if (server != null) server.stop(); }

    private String run(String name, String line) {
        server.command(name, line);
        return shown(name);
    }

    private String click(String name, int button, Map<String, String> inputs) {
        server.click(name, button, inputs);
        return shown(name);
    }

    private String shown(String name) {
        server.tick(1);
        return String.join("\n", server.shown(name));
    }

    @Test
    void hostInviteAcceptAndStart() throws Exception {
        start("");
        run("Alice", "/gc play checkers");
        // In the play setup dialog, button 1 with input mode=room creates the room. Button 1 of
        // the room view then lists invite candidates, and button 1 there invites Bob.
        String room = click("Alice", 1, Map.of("mode", "room"));
        assertTrue(room.contains("✦ Room Created! Checkers • 2 seats") && room.contains("[1] ✉ Invite Online Players"), room);
        assertTrue(click("Alice", 1, Map.of()).contains("[1] Bob\n[dialog] [2] Carol"));
        click("Alice", 1, Map.of());
        assertTrue(shown("Bob").contains("✉ Game Invite! Alice invited you to Checkers (1/2)"));
        // Without a name, /gc accept lists pending invitations, and button 1 joins the first one.
        assertTrue(run("Bob", "/gc accept").contains("[1] Join Alice's Checkers room"));
        String joined = click("Bob", 1, Map.of());
        assertTrue(joined.contains("✓ You joined Alice's Checkers room!") && joined.contains("Players: ★ Alice, You (Bob)"), joined);
        assertTrue(shown("Alice").contains("✦ Bob joined your room! (2/2)"));
        assertTrue(run("Bob", "/gc room").contains("Waiting for the host to start the match."));
        assertTrue(run("Bob", "/gc start").contains("Host a multiplayer room first with /gc play."));
        run("Alice", "/gc start");
        assertTrue(shown("Bob").contains("Checkers • 2D Board"));
    }

    @Test
    void typedInvitesAndRefusals() throws Exception {
        start("");
        assertTrue(run("Alice", "/gc play checkers room").contains("✦ Room Created!"));
        assertTrue(run("Alice", "/gc invite Nobody").contains("That player is not online."));
        run("Alice", "/gc invite Bob");
        run("Alice", "/gc invite Carol");
        assertTrue(run("Carol", "/gc accept Bob").contains("You don't have an active GameCraft invite from that player."));
        assertTrue(run("Bob", "/gc accept Alice").contains("✓ You joined"));
        // assertEquals shows that this refusal is the only line shown.
        assertEquals("[✦ GameCraft] Leave your current room before hosting another.", run("Bob", "/gc play checkers room"));
        // Checkers allows exactly two players, so asking for 3 is refused.
        assertTrue(run("Alice", "/gc play checkers room medium 3").contains("Choose between 2 and 2 players."));
        // Carol's invite is still on record, but the room is full.
        assertTrue(run("Carol", "/gc accept Alice").contains("That room is already full."));
        assertTrue(run("Alice", "/gc invite Carol").contains("Your room is full."));
        run("Bob", "/gc room");
        // Button 1 of Bob's room view leaves the room, and the host is told the new count.
        assertTrue(click("Bob", 1, Map.of()).contains("You left the Checkers room."));
        assertTrue(shown("Alice").contains("Bob left your room. (1/2)"));
        assertTrue(run("Alice", "/gc cancel").contains("The Checkers room was closed by its host."));
        assertTrue(run("Alice", "/gc start").contains("Host a multiplayer room first"));
    }

    @Test
    void timerByCommandAndDialogs() throws Exception {
        hostInviting("Bob");
        run("Bob", "/gc accept Alice");
        run("Alice", "/gc timer 5+3");
        assertTrue(shown("Bob").contains("⏱ Room timer updated: 5+3 • Lose on Time"));
        assertTrue(run("Alice", "/gc timer 30s teleport").contains("Unknown timeout behavior 'teleport'"));
        assertTrue(run("Alice", "/gc timer").contains("[4] ✓ 🔥 Blitz 5+3"));
        // Button 3 of the timer dialog picks 3+2. Button 11 opens the custom screen, whose button
        // 1 shows the timeout choices and then applies the typed inputs.
        assertTrue(click("Alice", 3, Map.of()).contains("Room timer updated: 3+2 • Lose on Time"));
        click("Alice", 11, Map.of());
        assertTrue(click("Alice", 1, Map.of()).contains("= auto-move"));
        String custom = click("Alice", 1, Map.of("custom_time", "7+4", "timeout", "eliminate"));
        assertTrue(custom.contains("Room timer updated: 7+4 • Lose on Time") && custom.contains("Timer: ⏱ 7+4"), custom);
        assertTrue(run("Bob", "/gc timer").contains("(Only the host can edit timer settings.)"));
    }

    @Test
    void sideToMoveLosesOnTime() throws Exception {
        hostInviting("Bob");
        run("Bob", "/gc accept Alice");
        run("Alice", "/gc timer 5s");
        run("Alice", "/gc start");
        // Alice moves first as Red. A 5 second clock at 20 ticks per second runs out between tick
        // 90 and tick 100, so no loss at 90 but a loss by 100.
        server.tick(90);
        assertTrue(!shown("Bob").contains("ran out of time"));
        server.tick(10);
        String end = shown("Bob");
        assertTrue(end.contains("Alice (Red) ran out of time. Black wins.") && end.contains("Winner: You"), end);
    }

    @Test
    void hostQuittingEndsTheRoom() throws Exception {
        hostInviting("Bob", "Carol");
        run("Bob", "/gc accept Alice");
        // When the host quits, the room closes, Carol's pending invite to it is dropped, and Bob
        // is free to host.
        server.quit("Alice");
        assertTrue(shown("Bob").contains("The Checkers room closed because the host disconnected."));
        assertTrue(run("Carol", "/gc accept Alice").contains("You don't have an active GameCraft invite"));
        assertTrue(run("Bob", "/gc play checkers room").contains("✦ Room Created!"));
    }

    @Test
    void laterInviteReplacesEarlierAndHostKeepsChosenSeat() throws Exception {
        start("");
        // The trailing argument picks the host's seat; with it Alice plays Black and Bob Red.
        run("Alice", "/gc play checkers room medium 2 1");
        run("Carol", "/gc play checkers room");
        run("Carol", "/gc invite Bob");
        run("Alice", "/gc invite Bob");
        // Alice's later invite to Bob replaced Carol's, so Carol's no longer counts.
        assertTrue(run("Bob", "/gc accept Carol").contains("You don't have an active GameCraft invite"));
        run("Bob", "/gc accept Alice");
        String hud = run("Alice", "/gc start");
        assertTrue(hud.contains("Red (Bob)") && hud.contains("Black (Alice)"), hud);
    }

    @Test
    void playersOnOtherServersOfTheProxy() throws Exception {
        // The velocity proxy type turns on the gamecraft:proxy messages used below.
        start("proxy:\n  type: velocity\n");
        // This is the offline-mode UUID derived from the name Eve, so it matches the Eve who joins
        // later.
        UUID eve = UUID.nameUUIDFromBytes("OfflinePlayer:Eve".getBytes(StandardCharsets.UTF_8));
        server.proxy("Alice", "gamecraft:proxy", "{\"protocol\":1,\"kind\":\"network_state\",\"players\":[{\"uuid\":\"" + eve
                + "\",\"name\":\"Eve\",\"server\":\"lobby2\"}]}");
        run("Alice", "/gc play checkers room");
        run("Alice", "/gc room");
        // Eve, known only from the network_state message, shows up as candidate 3 with her server
        // in brackets.
        assertTrue(click("Alice", 1, Map.of()).contains("[3] Eve (lobby2)"));
        String sent = click("Alice", 3, Map.of());
        assertTrue(sent.contains("\"kind\":\"cross_invite\"") && sent.contains("✓ Invite sent to Eve (lobby2)!"), sent);
        String asked = run("Bob", "/gc accept Eve");
        assertTrue(asked.contains("\"kind\":\"cross_accept_request\"") && asked.contains("Joining Eve's room on lobby2"), asked);
        UUID alice = server.server().getPlayerExact("Alice").getUniqueId();
        // The proxy's cross_accept, arriving over Bob's connection, names Alice as host and Eve as
        // invitee. When Eve then joins this server she lands in Alice's room.
        server.proxy("Bob", "gamecraft:proxy", "{\"protocol\":1,\"kind\":\"cross_accept\",\"hostId\":\"" + alice + "\",\"inviteeId\":\"" + eve + "\"}");
        server.join("Eve", false);
        assertTrue(shown("Eve").contains("✓ You joined Alice's Checkers room!"));
    }
}
