/*
 * Storage job: on SQLite (the default, a file in the plugin folder) and on MariaDB (127.0.0.1,
 * database gamecraft_test, as .ci/run sets up; skipped only when nothing listens there), profiles,
 * per-game stats with ELO, leaderboard order and module storage survive a server restart.
 */
package io.github.drarevex.gamecraft.paper.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore.LeaderboardSort;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore.MatchOutcome;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore.PlayerGameStats;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore.RenderMode;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.stubs.paper.StubServer;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both tests run restartKeepsData, and only the storage section of the config differs.
 */
class JdbcStorageServiceTest {
    /**
     * A fresh folder per test serves as the server root; the SQLite database file is created under
     * it.
     */
    @TempDir
    Path dir;

    @Test
    void sqliteKeepsDataAcrossRestart() throws Exception {
        restartKeepsData("storage:\n  type: sqlite\n");
        // Checked after restartKeepsData has stopped the second server, so the file on disk is the
        // one the restart read from.
        assertTrue(Files.isRegularFile(dir.resolve("plugins/GameCraft/gamecraft.db")));
    }

    @Test
    void mariaDbKeepsDataAcrossRestart() throws Exception {
        // This only connects to the port; it does not prove that the database or the user exist,
        // so the test can still fail after this point.
        try (Socket ignored = new Socket("127.0.0.1", 3306)) {
            // reachable
        } catch (IOException e) {
            // A failed assumption marks the test as skipped, not failed.
            assumeTrue(false, "no MariaDB on 127.0.0.1:3306");
        }
        restartKeepsData("storage:\n  type: mariadb\n  mariadb:\n    host: 127.0.0.1\n    port: 3306\n"
                + "    database: gamecraft_test\n    username: gamecraft\n    password: gamecraft\n");
    }

    private void restartKeepsData(String config) throws Exception {
        Files.createDirectories(dir.resolve("plugins/GameCraft"));
        // The config is written once, before the first start, so both starts open the same
        // storage.
        Files.writeString(dir.resolve("plugins/GameCraft/config.yml"), "manifest:\n  enabled: false\n" + config);
        // Names and game of their own: a MariaDB database outlives the test and may serve other runs.
        String tag = Long.toString(System.nanoTime() % 1_000_000_000L, 36);
        // The tag is at most six base-36 characters; for example, 123456789 gives 21i3v9, so a
        // player name becomes A21i3v9.
        String game = "Chess" + tag;
        StubServer server = StubServer.start(dir);
        // Names start with A, B and C, so replace(tag, "") reduces each one to a single letter in
        // the leaderboard check.
        UUID alice = server.join("A" + tag, false).getUniqueId();
        UUID bob = server.join("B" + tag, false).getUniqueId();
        UUID carol = server.join("C" + tag, false).getUniqueId();
        // This state must survive the restart: Alice's chosen flag and Bob's render mode.
        server.command("A" + tag, "/gc flag de");
        server.command("B" + tag, "/gc mode 2d");
        // plugin() looks the plugin up on each call because the restart creates a new instance,
        // which is why storage is fetched again afterwards.
        JdbcStorageService storage = plugin().storage();
        // 1000 beats 1000 (1016/984), 1016 beats 1000 (1031/985), 984 draws 985 (unchanged).
        storage.recordMatch(match(game, alice, "A", alice, bob));
        storage.recordMatch(match(game, alice, "A", alice, carol));
        storage.recordMatch(match(game, null, null, bob, carol));
        // This match is Bob's only one outside the tagged game, so his overall stats span two
        // games, while his rating in it stays 1000.
        storage.recordMatch(new MatchOutcome(UUID.randomUUID(), "Uno", false, bob, "B", List.of(bob),
                List.of("B", "AI"), 30, 0));
        plugin().services().storage().put("checkers", "board" + tag, new byte[]{1, 2, 3});
        plugin().services().storage().put("checkers", "gone" + tag, new byte[]{4});
        // remove is joined, so the key is gone before the server stops.
        plugin().services().storage().remove("checkers", "gone" + tag).toCompletableFuture().join();
        server.stop();

        server = StubServer.start(dir);
        try {
            storage = plugin().storage();
            // The name lookup ignores case and surrounding spaces, so " a<tag> " finds A<tag>.
            var found = storage.findPlayerByName(" a" + tag + " ").toCompletableFuture().join().orElseThrow();
            // /gc flag de is read back as DE and marked as chosen.
            assertEquals(List.of(alice, "DE", true), List.of(found.playerId(), found.countryCode(), found.countryChosen()));
            assertEquals(RenderMode.MODE_2D, storage.loadOrCreateProfile(bob, "B" + tag).toCompletableFuture().join().renderMode());

            List<PlayerGameStats> board = storage.loadLeaderboard(game, LeaderboardSort.ELO, 10, 0).toCompletableFuture().join();
            // Sorted by rating: A at 1031 comes first, then C at 985 ahead of B at 984; B and C
            // each have one loss and one draw.
            assertEquals(List.of("A:1031:2-0-0", "C:985:0-1-1", "B:984:0-1-1"), board.stream().map(s -> s.playerName()
                    .replace(tag, "") + ":" + s.eloRating() + ":" + s.wins() + "-" + s.losses() + "-" + s.draws()).toList());
            // Limit 1 with offset 2 returns only the third row by wins, which must be Bob.
            assertEquals(List.of(bob), storage.loadLeaderboard(game, LeaderboardSort.WINS, 1, 2)
                    .toCompletableFuture().join().stream().map(PlayerGameStats::playerId).toList());
            // Overall: sums per game, ELO the mean of (1000 + 984), current streak the best of the games.
            PlayerGameStats overall = storage.loadPlayerStats(bob, "overall").toCompletableFuture().join().orElseThrow();
            // Bob has 0-1-1 in the tagged game and 1-0-0 in Uno, so 1-1-1 over 3 games; (984 +
            // 1000) / 2 = 992; his streak of 1 comes from the Uno win.
            assertEquals(List.of(1, 1, 1, 3, 992, 1), List.of(overall.wins(), overall.losses(), overall.draws(),
                    overall.gamesPlayed(), overall.eloRating(), overall.winStreak()));

            assertArrayEquals(new byte[]{1, 2, 3}, plugin().services().storage().get("checkers", "board" + tag)
                    .toCompletableFuture().join().orElseThrow());
            // The key removed before the restart reads as an empty Optional after it.
            assertTrue(plugin().services().storage().get("checkers", "gone" + tag).toCompletableFuture().join().isEmpty());
        } finally {
            server.stop();
        }
    }

    /**
     * A null winner and winner name make the match a draw, as the third recordMatch call uses.
     */
    private static MatchOutcome match(String game, UUID winner, String winnerName, UUID a, UUID b) {
        return new MatchOutcome(UUID.randomUUID(), game, true, winner, winnerName, List.of(a, b), List.of("A", "B"), 60, 0);
    }

    private static GameCraftPlugin plugin() {
        return (GameCraftPlugin) org.bukkit.Bukkit.getPluginManager().getPlugin("GameCraft");
    }
}
