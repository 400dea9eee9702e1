/*
 * Tests ManifestService against a manifest.xml served from 127.0.0.1: refresh and cache, the
 * update check, join/news announcements, module and core downloads with checksums, and failures.
 */
package io.github.drarevex.gamecraft.mod.manifest;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class ManifestServiceTest {
    /**
     * The server returns these bytes for every path under /files/.
     */
    static final byte[] JAR = "module-bytes".getBytes(StandardCharsets.UTF_8);
    HttpServer server;
    String base;
    @TempDir Path dir;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // SHA-256 of JAR in hex, used for chess and the fabric artifact so that their checks pass.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JAR));
        // Filled per announcement with id, target, active flag, minVersion and maxVersion.
        String ann = "<announcement><id>%s</id><target>%s</target><active>%s</active><minVersion>%s</minVersion><maxVersion>%s</maxVersion><level>info</level><title>T</title><message>m</message></announcement>";
        // Announcement "all" needs at least 1.0, "admin" targets admins, "off" is inactive, and
        // "old" allows at most 0.9. Uno 2.0 lists only a sha1 of "00", and uno 1.0 lists no
        // checksum.
        String xml = "<manifest><schema>1</schema><latestCoreVersion>1.2.0</latestCoreVersion><announcements>"
                + ann.formatted("all", "all", true, "1.0", "")
                + ann.formatted("admin", "admins", true, "", "")
                + ann.formatted("off", "all", false, "", "")
                + ann.formatted("old", "all", true, "", "0.9")
                + "</announcements><coreReleases><coreRelease><version>1.2.0</version><artifacts><artifact><platform>fabric</platform>"
                + "<mcVersion>26.2</mcVersion><url>" + base + "/files/GameCraft-fabric.jar</url><sha256>" + sha + "</sha256></artifact></artifacts></coreRelease></coreReleases>"
                + "<modules><module><id>chess</id><latest>1.0</latest><versions><version><version>1.0</version><url>" + base + "/files/chess.jar</url><sha256>" + sha + "</sha256></version>"
                + "</versions></module><module><id>uno</id><latest>2.0</latest><versions><version><version>2.0</version><url>" + base + "/files/uno.jar</url><sha1>00</sha1></version>"
                + "<version><version>1.0</version><url>" + base + "/files/uno.jar</url></version></versions></module></modules></manifest>";
        // bad.xml is cut off mid-element; any other unknown path gets a 404.
        Map<String, byte[]> files = Map.of("/manifest.xml", xml.getBytes(StandardCharsets.UTF_8), "/bad.xml", "<manifest><schema>x".getBytes(StandardCharsets.UTF_8));
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().startsWith("/files/") ? JAR : files.get(ex.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stop() { server.stop(0); }

    ManifestService service(String path, boolean custom) {
        return new ManifestService(base + path, custom, ForkJoinPool.commonPool(), Logger.getAnonymousLogger());
    }

    @Test
    void refreshUpdateCheckAndAnnouncements() {
        ManifestService s = service("/manifest.xml", true);
        // Before any refresh, nothing is cached and no update is reported.
        assertTrue(s.cached().isEmpty());
        assertFalse(s.isUpdateAvailable("1.0.0"));
        assertEquals("1.2.0", s.refreshAsync().join().orElseThrow().latestCoreVersion());
        assertTrue(s.isUpdateAvailable("1.1.9"));
        // "1.2" does not count as behind the latest core version 1.2.0.
        assertFalse(s.isUpdateAvailable("1.2"));
        UUID p = UUID.randomUUID(), admin = UUID.randomUUID();
        assertEquals(List.of("all"), ids(s.activeAnnouncementsFor("1.1", false, p, true)));
        // With the last argument true, an announcement already returned for this player is not
        // returned again; with false it is.
        assertEquals(List.of(), ids(s.activeAnnouncementsFor("1.1", false, p, true)));
        assertEquals(List.of("all"), ids(s.activeAnnouncementsFor("1.1", false, p, false)));
        assertEquals(List.of("all", "admin"), ids(s.activeAnnouncementsFor("1.1", true, admin, true)));
        // At version 0.5, "all" is excluded by its minimum and "old" is included by its maximum; a
        // null player is accepted.
        assertEquals(List.of("admin", "old"), ids(s.activeAnnouncementsFor("0.5", true, null, false)));
        // After clearing, p receives "all" again.
        s.clearPlayer(p);
        assertEquals(List.of("all"), ids(s.activeAnnouncementsFor("1.1", false, p, true)));
    }

    @Test
    void refreshFailuresGiveEmptyAndKeepCache() {
        ManifestService s = service("/manifest.xml", true);
        s.refreshAsync().join();
        for (String path : List.of("/missing.xml", "/bad.xml")) {
            // Points the service at the 404 path and then at the malformed file; both refreshes
            // must give empty.
            s.reconfigure(base + path, true);
            assertTrue(s.refreshAsync().join().isEmpty());
        }
        // Failed refreshes leave the last good manifest cached.
        assertEquals("1.2.0", s.cached().orElseThrow().latestCoreVersion());
        assertTrue(service("/manifest.xml", false).refreshAsync().join().isEmpty(), "custom host refused");
    }

    @Test
    void downloadsCheckChecksumsAndStagePendingModules() throws Exception {
        ManifestService s = service("/manifest.xml", true);
        // The id is matched ignoring case, and "latest" resolves to 1.0, saved as chess.jar.
        assertTrue(s.downloadModuleAsync("CHESS", "latest", dir, true).join().success());
        assertArrayEquals(JAR, Files.readAllBytes(dir.resolve("chess.jar")));
        assertTrue(s.downloadModuleAsync("chess", "1.0", dir, true).join().success());
        // With chess.jar already present, this download is saved as chess.pending.jar.
        assertTrue(Files.exists(dir.resolve("chess.pending.jar")));
        // Uno's latest, 2.0, lists a sha1 that does not match, so the download fails with a
        // message about the checksum.
        ManifestService.DownloadResult bad = s.downloadModuleAsync("uno", "latest", dir, false).join();
        assertFalse(bad.success());
        assertTrue(bad.message().contains("checksum"), bad.message());
        // Uno 1.0 has no checksum, so it fails when the fourth argument is true and succeeds when
        // it is false.
        assertFalse(s.downloadModuleAsync("uno", "1.0", dir, true).join().success(), "checksum required");
        assertTrue(s.downloadModuleAsync("uno", "1.0", dir, false).join().success());
        assertFalse(s.downloadModuleAsync("ludo", "latest", dir, false).join().success());
        // The updates subfolder does not exist beforehand; the jar must still be written into it.
        assertTrue(s.downloadCoreAsync("fabric", "26.2", "latest", dir.resolve("updates"), true).join().success());
        assertArrayEquals(JAR, Files.readAllBytes(dir.resolve("updates/GameCraft-fabric.jar")));
        // The manifest has no neoforge artifact.
        assertFalse(s.downloadCoreAsync("neoforge", "26.2", "latest", dir, false).join().success());
    }

    static List<String> ids(List<ManifestData.Announcement> list) {
        return list.stream().map(ManifestData.Announcement::id).toList();
    }
}
