/*
 * Each integration with its plugin present: the plugin's stand-in jar (stubs/plugins) and its
 * config in the stand-in server's plugins folder, then what a player (or an op reading the other
 * plugin's view) is shown from GameCraft's present path, and /gc status showing it hooked.
 */
package io.github.drarevex.gamecraft.paper.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.drarevex.gamecraft.paper.GameCraftPlugin;
import io.github.drarevex.gamecraft.stubs.paper.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test places the plugin jars and configs it needs into the server's plugins folder, starts
 * the server, and reads the players' output after commands with three ticks each.
 */
class IntegrationStandInsTest {
    /**
     * The path is relative to the working directory of the test run.
     */
    private static final Path JARS = Path.of("../stubs/plugins/target/plugins");

    @TempDir
    Path dir;
    StubServer server;

    /** Starts the server with checkers.jar, GameCraft's config and, per plugin, its jar and config ("" for none). */
    private void start(String gameCraftConfig, String... pluginsAndConfigs) throws Exception {
        Path gc = Files.createDirectories(dir.resolve("plugins/GameCraft/modules")).getParent();
        Files.copy(Path.of(System.getProperty("checkers.jar", "../stubs/checkers/target/checkers.jar")), gc.resolve("modules/checkers.jar"));
        Files.writeString(gc.resolve("config.yml"), gameCraftConfig);
        for (int i = 0; i < pluginsAndConfigs.length; i += 2) {
            String name = pluginsAndConfigs[i];
            Files.copy(JARS.resolve(name + ".jar"), dir.resolve("plugins/" + name + ".jar"));
            Files.writeString(Files.createDirectories(dir.resolve("plugins/" + name)).resolve("config.yml"), pluginsAndConfigs[i + 1]);
        }
        server = StubServer.start(dir);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private String run(String player, String line) {
        server.command(player, line);
        // Three ticks give integrations time to react before the output is collected.
        server.tick(3);
        return String.join("\n", server.shown(player));
    }

    /** Alice hosts a checkers room, Bob joins and it starts. */
    private void roomMatch() {
        server.join("Alice", false);
        server.join("Bob", false);
        run("Alice", "/gc play checkers room");
        run("Alice", "/gc invite Bob");
        run("Bob", "/gc accept Alice");
        run("Alice", "/gc start");
    }

    @Test
    void luckPermsDecidesPermissionsWithGameCraftContexts() throws Exception {
        // Bob is denied gamecraft.play.checkers by the minus sign. Alice's vip group grants the
        // command bypass only in the context gamecraft:in-game=true.
        start("", "LuckPerms", "users: { Bob: { permissions: ['-gamecraft.play.checkers'] }, Alice: { group: vip } }\n"
                + "groups: { vip: { permissions: ['gamecraft.bypass.commands [gamecraft:in-game=true]'] } }\n");
        server.join("Op", true);
        server.join("Alice", false);
        server.join("Bob", false);
        assertTrue(run("Bob", "/gc play checkers computer easy").contains("You do not have permission to play checkers."));
        run("Alice", "/gc play checkers computer easy");
        // Once Alice is in a computer match, LuckPerms sees GameCraft's contexts for game, in-game
        // state and 2D mode.
        assertTrue(run("Op", "/lp user Alice info").contains("contexts: [gamecraft:in-game=true, gamecraft:game=checkers, gamecraft:mode=2d"));
        // In a match, the node that holds only in context gamecraft:in-game=true lets the command through.
        assertTrue(run("Alice", "/spawn").contains("Unknown or incomplete command: /spawn"));
        GameCraftPlugin plugin = (GameCraftPlugin) Bukkit.getPluginManager().getPlugin("GameCraft");
        assertEquals("vip", plugin.luckPerms().primaryGroup(Bukkit.getPlayerExact("Alice").getUniqueId()));
        assertTrue(run("Op", "/gc status").contains("LuckPerms=hooked+ctx"));
    }

    @Test
    void discordSrvAnnouncesRoomsAndMatchEnds() throws Exception {
        // Logged messages from the DiscordSRV logger are collected in a thread-safe list because
        // the result can be posted from another thread.
        List<String> posted = new CopyOnWriteArrayList<>();
        Logger discord = Logger.getLogger("DiscordSRV");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { posted.add(r.getMessage()); }

            @Override public void flush() { }

            @Override public void close() { }
        };
        // Logger.getLogger returns one JVM-wide logger per name, so the handler is removed in
        // finally to keep it from catching output in later tests.
        discord.addHandler(handler);
        try {
            // A minimum duration of 0 lets the quick forfeit be announced. The linked account
            // turns Alice's name into a mention of her Discord ID.
            start("integrations:\n  discordsrv: { announce-rooms: true, min-duration-seconds: 0, mention-linked-accounts: true }\n",
                    "DiscordSRV", "text-channels: { '100000000000000001': gamecraft }\nchannels: { global: '100000000000000001' }\n"
                            + "linked-accounts: { Alice: '200000000000000002' }\n");
            roomMatch();
            run("Bob", "/gc forfeit");
            // The result is stored off the main thread before it is announced.
            for (int i = 0; i < 250 && posted.size() < 2; i++) {
                Thread.sleep(20);
                server.tick(1);
            }
            assertTrue(posted.get(0).startsWith("[Discord #gamecraft] embed #63E6BE: 🎲 New Checkers Room Open!"), posted.get(0));
            assertTrue(posted.get(1).contains("**Alice** (<@200000000000000002>) won **Checkers**!\nPlayers: 🌍 Alice vs 🌍 Bob\nMode: PvP"), posted.get(1));
            assertTrue(run("Alice", "/gc status").contains("DiscordSRV=hooked"));
        } finally {
            discord.removeHandler(handler);
        }
    }

    @Test
    void multiverseAliasNamesTheWorld() throws Exception {
        // The alias carries a color code, and /gc worlds shows it with the code removed.
        start("", "Multiverse-Core", "worlds:\n  world: { alias: '&aLobby' }\n");
        server.join("Alice", false);
        assertTrue(run("Alice", "/gc worlds").contains("Your world: world (alias: Lobby) → ✓ Allowed"));
        assertTrue(run("Alice", "/gc status").contains("Multiverse=v5"));
    }

    @Test
    void viaVersionProtocolPicksTheLegacyMode() throws Exception {
        // With protocol 340, Steve's status reads as a 1.12.2 legacy client, and the board arrives
        // as chat text, not a dialog.
        start("", "ViaVersion", "players: { Steve: 340 }\n");
        server.join("Steve", false);
        assertTrue(run("Steve", "/gc status").contains("Legacy Client (1.12.2 • Chat UI)"));
        String board = run("Steve", "/gc play checkers computer easy");
        assertTrue(board.contains("8 | b . b . b . b . |") && board.contains("[Select d3]") && !board.contains("[dialog]"), board);
        run("Steve", "/gc forfeit");
        GameCraftPlugin plugin = (GameCraftPlugin) Bukkit.getPluginManager().getPlugin("GameCraft");
        // The config is changed in memory without a reload, and the next /gc play already follows
        // the new legacy-mode.
        plugin.getConfig().set("integrations.viaversion.legacy-mode", "block");
        assertTrue(run("Steve", "/gc play checkers computer easy").contains("Please join on Minecraft 1.21.6+"));
        plugin.getConfig().set("integrations.viaversion.legacy-mode", "allow-dialog");
        assertTrue(run("Steve", "/gc play checkers computer easy").contains("[dialog] == ⛀ Checkers • 2D Board =="));
    }

    @Test
    void bedrockPlayerGetsTheBoardAsAForm() throws Exception {
        // Eve is listed as a Bedrock player, so she gets the board as a form whose buttons carry
        // numbers.
        start("", "floodgate", "bedrock-players: [Eve]\n");
        server.join("Eve", false);
        assertTrue(run("Eve", "/gc status").contains("✓ Bedrock / Geyser (3D + Forms)"));
        String form = run("Eve", "/gc play checkers computer easy");
        assertTrue(form.contains("[form] GameCraft • Red to move") && form.contains("[form button] Select d3 [#2]"), form);
        // Choosing button #2, Select d3, makes the next form offer that piece's move to c4.
        server.link("Eve", 2);
        server.tick(3);
        assertTrue(String.join("\n", server.shown("Eve")).contains("[form button] Move d3 to c4"));
    }

    @Test
    void betterChatSuppliesTheFlag() throws Exception {
        // PlaceholderAPI gets an empty config, and BetterChat gives Alice the country DE, which
        // /gc flag names instead of offering its own picker.
        start("", "PlaceholderAPI", "", "BetterChat", "countries: { Alice: de }\n");
        server.join("Alice", false);
        assertTrue(run("Alice", "/gc flag").contains("BetterChat is installed and manages your flag (Germany / DE)."));
        String status = run("Alice", "/gc status");
        assertTrue(status.contains("PAPI=on") && status.contains("BetterChat=hooked"), status);
    }

    @Test
    void ventureChatMovesMatchPlayersIntoTheMatchChannel() throws Exception {
        // GameCraft's chat.venturechat-channel names the match channel, which must be one of
        // VentureChat's configured channels.
        start("chat: { venturechat-channel: match }\n", "VentureChat", "channels: [global, match]\n");
        server.join("Carol", false);
        roomMatch();
        assertTrue(String.join("\n", server.shown("Bob")).contains("[VentureChat] You are now talking in channel: match"));
        server.chat("Alice", "good luck");
        server.tick(2);
        assertTrue(String.join("\n", server.shown("Bob")).contains("Alice: good luck"));
        // Carol is outside the match channel, so Alice's message never reaches her.
        assertFalse(String.join("\n", server.shown("Carol")).contains("good luck"));
        assertTrue(run("Carol", "/gc status").contains("VentureChat=hooked"));
    }

    @Test
    void worldGuardRegionRefusesATemporaryTable() throws Exception {
        // The spawn region spans -20 to 20 on x and z with only Alice as member, so Carol's
        // temporary table is refused.
        start("", "WorldGuard", "regions:\n  spawn: { world: world, min: [-20, 0, -20], max: [20, 319, 20], members: [Alice] }\n");
        server.join("Carol", false);
        assertTrue(run("Carol", "/gc play checkers computer easy").contains("You cannot build here, so no GameCraft table can be set up for this match."));
        assertTrue(run("Carol", "/gc status").contains("WorldGuard=protected"));
    }
}
