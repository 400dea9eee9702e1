/*
 * The plugin's start on the stand-in Paper server with checkers.jar and a manifest served from
 * 127.0.0.1, typed as players would: the info commands and dialogs, the join flow, news, pack,
 * client mods, update check/core/module, reload, enable/disable (across restarts), the admin-only
 * refusals and a clean stop; then the pack source rules and what checkRegistryAsync reports.
 */
package io.github.drarevex.gamecraft.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.github.drarevex.gamecraft.stubs.paper.StubServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameCraftPluginTest {
    @TempDir
    Path dir;
    StubServer server;
    HttpServer http;
    /**
     * The data field is plugins/GameCraft, the parent of the modules folder that start creates;
     * tests read and rewrite config.yml inside it.
     */
    Path data;

    /**
     * The pack argument is an XML fragment placed between the announcements and the core releases.
     * extraConfig is raw YAML appended after the manifest block, so it must begin at top-level
     * indentation. The HTTP server starts first because every URL in the manifest and config needs
     * its port.
     */
    private void start(String pack, String extraConfig) throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back, so runs never
        // collide on a fixed port.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        byte[] jar = "jar".getBytes(StandardCharsets.UTF_8);
        // The manifest offers core 9.0.0 for paper, one active announcement titled Cup, a fabric
        // client mod for 26.2 and a chess module at 1.0. Every download URL sits under /f/.
        String xml = "<manifest><latestCoreVersion>9.0.0</latestCoreVersion><announcements><announcement><id>a</id><target>all</target>"
                + "<active>true</active><level>info</level><title>Cup</title><message>Saturday</message></announcement></announcements>" + pack
                + "<coreReleases><coreRelease><version>9.0.0</version><artifacts><artifact><platform>paper</platform><url>" + base + "/f/core.jar</url></artifact></artifacts></coreRelease></coreReleases>"
                + "<clientMods><clientMod><loader>fabric</loader><mcVersion>26.2</mcVersion><url>" + base + "/f/mod.jar</url></clientMod></clientMods>"
                + "<modules><module><id>chess</id><latest>1.0</latest><versions><version><version>1.0</version><url>" + base + "/f/chess.jar</url></version></versions></module></modules></manifest>";
        http.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().startsWith("/f/") ? jar : xml.replace("BASE", base).getBytes(StandardCharsets.UTF_8);
            // The response length is given exactly, so the client reads the whole body and the
            // exchange can be closed right after the write.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        // createDirectories returns plugins/GameCraft/modules, and getParent turns it into
        // plugins/GameCraft.
        data = Files.createDirectories(dir.resolve("plugins/GameCraft/modules")).getParent();
        Files.copy(Path.of(System.getProperty("checkers.jar", "../stubs/checkers/target/checkers.jar")), data.resolve("modules/checkers.jar"));
        // allow-custom-hosts is set because the manifest lives on 127.0.0.1.
        Files.writeString(data.resolve("config.yml"), "manifest:\n  url: " + base + "/manifest.xml\n  allow-custom-hosts: true\n" + extraConfig);
        server = StubServer.start(dir);
        // One tick runs the work scheduled during start-up before any player joins. Op joins as an
        // operator and Bob does not, which the admin checks rely on.
        server.tick(1);
        server.join("Op", true);
        server.join("Bob", false);
    }

    @AfterEach
    void stop() {
        // server is null when start threw early or when a test already stopped it and cleared the
        // field.
        if (server != null) server.stop();
        if (http != null) http.stop(0);
    }

    /**
     * One tick after the command lets scheduled replies land before the player's shown lines are
     * joined into one string.
     */
    private String run(String name, String line) {
        server.command(name, line);
        server.tick(1);
        return String.join("\n", server.shown(name));
    }

    /**
     * The server restarts on the same directory, so config.yml and the modules folder carry over.
     * Only Op rejoins because nothing after a restart uses Bob.
     */
    private void restart() {
        server.stop();
        server = StubServer.start(dir);
        server.tick(1);
        server.join("Op", true);
    }

    private GameCraftPlugin plugin() {
        return (GameCraftPlugin) server.server().getPluginManager().getPlugin("GameCraft");
    }

    @Test
    void newUserCommandsJoinFlowUpdatesAndStop() throws Exception {
        start("<javaResourcePack><url>BASE/f/pack.zip</url></javaResourcePack>", "");
        // Sixty ticks pass before Op's output is read, giving the join-time messages time to
        // arrive: the pack URL, the notice that 9.0.0 beats the running 1.0.0, and the
        // announcement.
        server.tick(60);
        String join = String.join("\n", server.shown("Op"));
        assertTrue(join.contains("[resource pack] http://127.0.0.1") && join.contains("Version 9.0.0 is available (running 1.0.0)")
                && join.contains("[✦ Cup] Saturday"), join);
        assertTrue(run("Bob", "/gc").contains("/gc status • /gc worlds"));
        assertTrue(!run("Bob", "/gc help").contains("/gc reload") && run("Op", "/gc help").contains("/gc reload"));
        // One module is loaded, namely checkers; chess is only downloaded later in this test.
        assertTrue(run("Bob", "/gc status").contains("Loaded modules: 1 • 2D Mode: enabled"));
        assertTrue(run("Bob", "/gc worlds").contains("Mode: blacklist"));
        assertTrue(run("Bob", "/gc modules").contains("◆ Checkers v"));
        assertTrue(run("Bob", "/gc menu").contains("Select Country Flag"));
        server.click("Bob", 28, Map.of());
        server.tick(1);
        assertTrue(String.join("\n", server.shown("Bob")).contains("== ✦ GameCraft Lobby =="));
        assertTrue(run("Bob", "/gc play checkers").contains("== ✦ Checkers Setup =="));
        assertTrue(run("Bob", "/gc news").contains("◆ Cup — Saturday"));
        assertTrue(run("Bob", "/gc pack").contains("✓ Sent the GameCraft resource pack prompt"));
        assertTrue(run("Bob", "/gc clientmod").contains("[1] Fabric 26.2"));
        // For a non-op these admin subcommands read as unknown commands, not as a permission
        // message.
        for (String admin : List.of("/gc reload", "/gc enable chess", "/gc update check")) {
            assertTrue(run("Bob", admin).startsWith("Unknown or incomplete command"), admin);
        }
        assertTrue(run("Op", "/gc update check").contains("Latest: 9.0.0 (Update available!)"));
        assertTrue(run("Op", "/gc update core").contains("✓ Downloaded GameCraft 9.0.0"));
        // The core download lands in plugins/update under the server root, not in the GameCraft
        // folder.
        assertTrue(Files.exists(dir.resolve("plugins/update/core.jar")));
        assertTrue(run("Op", "/gc update module chess").contains("✓ Downloaded chess 1.0"));
        assertTrue(run("Op", "/gc enable chess").contains("✓ Updated game packs."));
        assertTrue(Files.readString(data.resolve("config.yml")).contains("- chess"));
        assertTrue(run("Op", "/gc disable chess").contains("✓ Updated game packs."));
        // Disabling checkers does not take effect until the restart, which is why the next play
        // attempt comes after restart() and reports the game missing.
        run("Op", "/gc disable checkers");
        restart();
        assertTrue(run("Op", "/gc play checkers").contains("Game not found."));
        run("Op", "/gc enable checkers");
        restart();
        assertTrue(run("Op", "/gc play checkers").contains("== ✦ Checkers Setup =="));
        // Appending at top level adds a new resource-pack section. Only /gc reload, not a restart,
        // makes /gc pack stop offering the manifest's pack.
        Files.writeString(data.resolve("config.yml"), "resource-pack:\n  source: disabled\n", java.nio.file.StandardOpenOption.APPEND);
        assertTrue(run("Op", "/gc reload").contains("✓ GameCraft settings reloaded."));
        assertTrue(run("Op", "/gc pack").contains("No Java resource pack URL is configured yet"));
        // The plugin is fetched before the stop because the lookup needs a running server.
        // Clearing server afterwards keeps @AfterEach from stopping it a second time.
        GameCraftPlugin plugin = plugin();
        server.stop();
        server = null;
        assertTrue(!plugin.isEnabled());
    }

    @Test
    void packFallsBackToPublicUrlAndRegistryCheckReportsRestartChanges() throws Exception {
        // The empty pack fragment leaves the manifest without a Java pack, so /gc pack must use
        // resource-pack.public-url. enabled-games lists chess and ludo, and neither is installed
        // at start-up.
        start("", "resource-pack:\n  public-url: https://packs.example/p.zip\n  sha1: ab\n"
                + "modules:\n  enabled-games: [checkers, chess, ludo]\n");
        // ludo.jar appears only after start-up, so it exists on disk but was never loaded.
        Files.writeString(data.resolve("modules/ludo.jar"), "not loaded yet");
        Path config = data.resolve("config.yml");
        // The config is edited on disk with no reload: checkers becomes disabled while still
        // loaded, and chess and ludo remain enabled.
        Files.writeString(config, Files.readString(config).replace("[checkers, chess, ludo]", "[chess, ludo]\n  disabled-games: [checkers]"));
        assertEquals("[resource pack] https://packs.example/p.zip", run("Bob", "/gc pack").lines().findFirst().orElse(""));
        // join blocks until the asynchronous check finishes. The list is sorted so the assertion
        // does not depend on the order it comes back in.
        List<String> changes = plugin().moduleManager().checkRegistryAsync().join();
        assertEquals(List.of("GameCraft module 'checkers' is disabled; restart to unload it.",
                "GameCraft module 'chess' is enabled but not installed; download it with /gc update module chess and restart.",
                "GameCraft module 'ludo' is enabled; restart to load it."), changes.stream().sorted().toList());
    }
}
