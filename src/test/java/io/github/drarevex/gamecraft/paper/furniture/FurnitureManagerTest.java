/*
 * Furniture jobs on the stand-in Paper server with checkers.jar, as players type and click: tables,
 * chairs, furniture items and removal; sitting by right-click and /gc sit, /gc stand; a temporary
 * table for a match that has none; furniture after a restart; then the refusals and break rules.
 */
package io.github.drarevex.gamecraft.paper.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.drarevex.gamecraft.stubs.paper.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a server whose plugin folder holds checkers.jar with the manifest turned off.
 * Alice joins as an operator and Bob does not.
 */
class FurnitureManagerTest {
    @TempDir
    Path dir;
    StubServer server;

    /**
     * start can run twice in one test. The jar is copied and the config written only the first
     * time, because Files.copy throws on an existing target, and so that the saved furniture
     * survives into the second start.
     */
    private void start() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/GameCraft/modules")).getParent();
        if (!Files.exists(data.resolve("modules/checkers.jar"))) {
            Files.copy(Path.of(System.getProperty("checkers.jar", "../stubs/checkers/target/checkers.jar")), data.resolve("modules/checkers.jar"));
            Files.writeString(data.resolve("config.yml"), "manifest:\n  enabled: false\n");
        }
        server = StubServer.start(dir);
        server.join("Alice", true);
        server.join("Bob", false);
    }

    @AfterEach
    void stop() { if (server != null) server.stop(); }

    /** The player stands at x 64 z looking down (pitch 60) toward +z, then types the line. */
    private String at(String name, double x, double z, String line) {
        server.teleport(name, "world", x, 64, z);
        return run(name, line);
    }

    /**
     * run and at both read output through shown, which ticks once before collecting the lines.
     */
    private String run(String name, String line) {
        server.command(name, line);
        return shown(name);
    }

    private String shown(String name) {
        server.tick(1);
        return String.join("\n", server.shown(name));
    }

    /**
     * Blocks are read through the global Bukkit world named "world", so this only works while a
     * server is running.
     */
    private static Material block(int x, int y, int z) { return Bukkit.getWorld("world").getBlockAt(x, y, z).getType(); }

    /** A chess table at (0,64,-5) and a chess chair at (3,64,-5) beside it. */
    private void tableAndChair() {
        assertTrue(at("Alice", 0.5, -5.5, "/gc furniture table chess").contains("✦ Chess table placed!"));
        assertTrue(at("Alice", 3.5, -5.5, "/gc furniture chair chess").contains("✦ Chair placed. Right-click it to take a seat."));
    }

    @Test
    void placeGiveUseAndRemove() throws Exception {
        start();
        // A protocol 1 hello on gamecraft:scene marks Alice as a mod client, so the next placement
        // also sends her a snapshot packet as JSON.
        server.proxy("Alice", "gamecraft:scene", "{\"protocol\":1,\"kind\":\"hello\"}");
        String snapshot = at("Alice", 0.5, -5.5, "/gc furniture table chess");
        assertTrue(snapshot.contains("\"kind\":\"snapshot\",\"items\":[{") && snapshot.contains("\"world\":\"minecraft:overworld\""),
                "mod clients get the furniture, its world keyed as in scene packets");
        // The table placed for the snapshot is removed so tableAndChair can place it again at the
        // same spot.
        run("Alice", "/gc furniture remove");
        tableAndChair();
        // The table anchored at (0,64,-5) also fills (1,64,-4), so it covers more than one block.
        // The chair shows as a barrier block with an armor stand to sit on.
        assertEquals(Material.OAK_SLAB, block(1, 64, -4));
        assertEquals(Material.BARRIER, block(3, 64, -5));
        // The chair turns toward the table on its west side.
        assertEquals(90f, Bukkit.getWorld("world").getEntities().stream().filter(e -> e instanceof ArmorStand)
                .findFirst().orElseThrow().getLocation().getYaw());
        assertTrue(run("Alice", "/gc furniture give chair checkers").contains("✦ Gave a Checkers chair item to Alice."));
        // Using the item against the block at y 63 places the chair one block up at y 64, which
        // the removal below checks.
        server.use("Alice", 12, 63, -5);
        assertTrue(shown("Alice").contains("✦ Placed Checkers chair! Right-click to sit."));
        assertTrue(at("Alice", 12.5, -5.5, "/gc furniture remove").contains("✓ Removed GameCraft furniture."));
        assertEquals(Material.AIR, block(12, 64, -5));
        // After removal the same spot holds no furniture, so a second remove is refused.
        assertTrue(at("Alice", 12.5, -5.5, "/gc furniture remove").contains("That block is not part of a GameCraft table or chair."));
        // With only a game and a player name, the item given is a table.
        assertTrue(run("Alice", "/gc furniture give checkers Bob").contains("✦ Gave a Checkers table item to Bob."));
        assertTrue(run("Alice", "/gc furniture give table chess Nobody").contains("That player is not online."));
    }

    @Test
    void sitByRightClickAndCommand() throws Exception {
        start();
        tableAndChair();
        // Bob stands two blocks south of the chair at (3,64,-5) and right-clicks it.
        server.teleport("Bob", "world", 3.5, 64, -3.5);
        server.use("Bob", 3, 64, -5);
        assertTrue(shown("Bob").contains("[riding] armor stand"));
        assertTrue(at("Bob", 3.5, -3.5, "/gc stand").contains("[dismounted]"));
        assertTrue(at("Bob", 3.5, -3.5, "/gc sit").contains("[riding] armor stand"));
        assertTrue(at("Bob", 40.5, 40.5, "/gc sit").contains("No GameCraft chair is nearby."));
    }

    @Test
    void matchWithoutTableGetsTemporaryOne() throws Exception {
        start();
        // Bob at z 20.5 faces +z, so 4.5 blocks ahead is z 25, where the temporary table appears.
        at("Bob", 20.5, 20.5, "/gc play checkers computer");
        // Placed 4.5 blocks in front of the host, and never saved.
        assertEquals(Material.OAK_SLAB, block(20, 64, 25));
        assertTrue(!Files.exists(dir.resolve("plugins/GameCraft/furniture.json")));
        // breakBlock returns false, showing the break was cancelled while Bob is in a match.
        assertTrue(!server.breakBlock("Bob", 0, 63, 0), "players in a match break nothing");
        run("Bob", "/gc forfeit");
        // Two ticks after the forfeit the temporary table is gone.
        server.tick(2);
        assertEquals(Material.AIR, block(20, 64, 25));
    }

    @Test
    void matchByATableOfItsGameUsesIt() throws Exception {
        start();
        at("Alice", 0.5, -5.5, "/gc furniture table checkers");
        // Bob stands near Alice's checkers table, and the match starts on it.
        assertTrue(at("Bob", 8.5, -5.5, "/gc play checkers computer").contains("Checkers • 2D Board"));
        run("Bob", "/gc forfeit");
        server.tick(2);
        // No temporary table appeared 4.5 blocks ahead of Bob at z -1, and the saved table
        // survives the match's end.
        assertEquals(Material.AIR, block(8, 64, -1));
        assertEquals(Material.OAK_SLAB, block(0, 64, -5));
    }

    @Test
    void furnitureSurvivesRestart() throws Exception {
        start();
        tableAndChair();
        // The second start finds the saved furniture, restores the table blocks and the chair
        // seat, and /gc sit works again.
        server.stop();
        start();
        assertEquals(Material.OAK_SLAB, block(1, 64, -4));
        assertTrue(at("Bob", 3.5, -3.5, "/gc sit").contains("[riding] armor stand"));
    }

    @Test
    void refusalsAndBreakRules() throws Exception {
        start();
        assertTrue(at("Alice", 0.5, -5.5, "/gc furniture table nope").contains("Supported games: "));
        // Teleported to y 100 while looking down, Alice has no block within reach, so chair
        // placement is refused.
        server.teleport("Alice", "world", 0.5, 100, 0.5);
        server.command("Alice", "/gc furniture chair");
        assertTrue(shown("Alice").contains("Look at a block within six blocks first."));
        // Bob is not an operator, so the furniture subcommand reads as unknown.
        assertTrue(at("Bob", 0.5, -5.5, "/gc furniture table chess").contains("Unknown or incomplete command"));
        tableAndChair();
        run("Alice", "/gc furniture give checkers Bob");
        server.teleport("Bob", "world", 10.5, 64, 10.5);
        server.hold("Bob", 1);
        server.use("Bob", 10, 63, 12);
        // Non-operators are also refused when placing furniture from an item.
        assertTrue(shown("Bob").contains("Only operators can place GameCraft furniture."));
        assertTrue(!server.breakBlock("Bob", 0, 64, -5) && shown("Bob").contains("GameCraft furniture is protected."));
        // An operator breaking without sneaking is refused with a hint. Sneak-breaking the anchor
        // removes the whole table, including its second block at (1,64,-4).
        assertTrue(!server.breakBlock("Alice", 0, 64, -5) && shown("Alice").contains("Admins can sneak-break"));
        server.sneak("Alice", true);
        server.breakBlock("Alice", 0, 64, -5);
        assertTrue(shown("Alice").contains("✓ Removed GameCraft furniture."));
        assertEquals(Material.AIR, block(1, 64, -4));
    }
}
