/*
 * Fetches manifest.xml over HTTP(S), parses it into ManifestData and caches the last good copy.
 * The XML mirrors ManifestData's record components: each component is a child element of the same
 * name, a list holds one child element per item (any name), and a missing element reads as "", 0,
 * false, an empty list or a null record. With allow-custom-hosts off, only an https URL on the
 * official host (or a subdomain of it) is fetched. It also filters announcements for a viewer
 * (active, in version range, admin target; once per player on join), compares the running version
 * with the latest core, and downloads core or module jars, checking their SHA-256/SHA-1 when given
 * and requiring one when asked. Fetch and download failures come back as empty or as a failed
 * DownloadResult, never as an exception.
 */
package io.github.drarevex.gamecraft.mod.manifest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;

public final class ManifestService {

    /** Host of the default manifest URL; other hosts need allow-custom-hosts. */
    private static final String OFFICIAL_HOST = "gamecraft.example";

    public record DownloadResult(boolean success, String message) {
        public DownloadResult {
            Objects.requireNonNull(message, "message");
        }
    }

    private final Executor executor;
    private final Logger logger;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /** Announcement ids already shown on join, per player, until clearPlayer. */
    private final Map<UUID, Set<String>> shownOnJoin = new ConcurrentHashMap<>();
    private volatile String url;
    private volatile boolean allowCustomHosts;
    private volatile ManifestData cached;

    public ManifestService(String url, boolean allowCustomHosts, Executor executor, Logger logger) {
        this.url = url;
        this.allowCustomHosts = allowCustomHosts;
        this.executor = executor;
        this.logger = logger;
    }

    public void reconfigure(String url, boolean allowCustomHosts) {
        this.url = url;
        this.allowCustomHosts = allowCustomHosts;
    }

    public Optional<ManifestData> cached() {
        return Optional.ofNullable(cached);
    }

    /** Fetches and caches the manifest; on any failure logs it and gives empty, keeping the old cache. */
    public CompletableFuture<Optional<ManifestData>> refreshAsync() {
        return CompletableFuture.supplyAsync(this::fetchManifest, executor)
                .exceptionally(ex -> Optional.empty());
    }

    private Optional<ManifestData> fetchManifest() {
        String current = url;
        try {
            URI uri = URI.create(current.strip());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (!allowCustomHosts && !("https".equalsIgnoreCase(uri.getScheme())
                    && (host.equals(OFFICIAL_HOST) || host.endsWith("." + OFFICIAL_HOST)))) {
                logger.warning("Manifest URL " + current + " is not on " + OFFICIAL_HOST
                        + "; set manifest.allow-custom-hosts: true to use it.");
                return Optional.empty();
            }
            ManifestData data = parse(fetch(uri));
            cached = data;
            return Optional.of(data);
        } catch (Exception ex) {
            logger.warning("Could not load manifest.xml from " + current + ": " + ex);
            return Optional.empty();
        }
    }

    private byte[] fetch(URI uri) throws Exception {
        HttpResponse<byte[]> res = http.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() / 100 != 2) throw new IllegalStateException("HTTP " + res.statusCode() + " from " + uri);
        return res.body();
    }

    static ManifestData parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        return read(ManifestData.class, root);
    }

    /** Builds a record from the child elements named like its components. */
    private static <R extends Record> R read(Class<R> type, Element el) throws Exception {
        RecordComponent[] comps = type.getRecordComponents();
        Object[] args = new Object[comps.length];
        Class<?>[] types = new Class<?>[comps.length];
        for (int i = 0; i < comps.length; i++) {
            types[i] = comps[i].getType();
            Element child = child(el, comps[i].getName());
            String text = child == null ? "" : child.getTextContent().strip();
            if (types[i] == String.class) args[i] = text;
            else if (types[i] == int.class) args[i] = text.isEmpty() ? 0 : Integer.parseInt(text);
            else if (types[i] == boolean.class) args[i] = Boolean.parseBoolean(text);
            else if (types[i] == List.class) {
                Class<?> item = (Class<?>) ((ParameterizedType) comps[i].getGenericType()).getActualTypeArguments()[0];
                List<Object> list = new ArrayList<>();
                for (Node n = child == null ? null : child.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element e) list.add(read(item.asSubclass(Record.class), e));
                }
                args[i] = List.copyOf(list);
            } else args[i] = child == null ? null : read(types[i].asSubclass(Record.class), child);
        }
        return type.getDeclaredConstructor(types).newInstance(args);
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals(name)) return e;
        }
        return null;
    }

    /** True when a manifest is cached and its latest core version is above the running one. */
    public boolean isUpdateAvailable(String currentVersion) {
        ManifestData data = cached;
        return data != null && !data.latestCoreVersion().isBlank()
                && compareVersions(data.latestCoreVersion(), currentVersion == null ? "" : currentVersion) > 0;
    }

    /**
     * Active announcements whose version range holds the given version and whose target is everyone
     * or, for "admin"/"admins", admins only. On join each one is given once per player until
     * clearPlayer; /gc news (onJoin false) always lists all of them.
     */
    public List<ManifestData.Announcement> activeAnnouncementsFor(String version, boolean isAdmin, UUID playerId, boolean onJoin) {
        ManifestData data = cached;
        if (data == null) return List.of();
        String v = version == null ? "" : version;
        List<ManifestData.Announcement> out = new ArrayList<>();
        for (ManifestData.Announcement a : data.announcements()) {
            if (!a.active()) continue;
            if (!a.minVersion().isBlank() && compareVersions(v, a.minVersion()) < 0) continue;
            if (!a.maxVersion().isBlank() && compareVersions(v, a.maxVersion()) > 0) continue;
            String target = a.target().toLowerCase(Locale.ROOT);
            if ((target.equals("admin") || target.equals("admins")) && !isAdmin) continue;
            if (onJoin && playerId != null && !shownOnJoin.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet()).add(a.id())) continue;
            out.add(a);
        }
        return out;
    }

    public void clearPlayer(UUID playerId) {
        if (playerId != null) shownOnJoin.remove(playerId);
    }

    /** Numeric parts compared in order ("1.10.0" above "1.9"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+");
        String[] y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i]) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Downloads a core jar for the platform into dir, named after the artifact URL's file. */
    public CompletableFuture<DownloadResult> downloadCoreAsync(String platform, String mcVersion, String version, Path dir, boolean requireChecksum) {
        return CompletableFuture.supplyAsync(() -> {
            ManifestData data = cached != null ? cached : fetchManifest().orElse(null);
            if (data == null) return new DownloadResult(false, "manifest.xml is not available.");
            ManifestData.CoreRelease release = data.findCoreRelease(version).orElse(null);
            if (release == null) return new DownloadResult(false, "No GameCraft core release '" + version + "' in manifest.xml.");
            ManifestData.PlatformArtifact art = release.findArtifact(platform, mcVersion).orElse(null);
            if (art == null) return new DownloadResult(false, "Core " + release.version() + " has no " + platform + " build for Minecraft " + mcVersion + ".");
            String file = art.url().substring(art.url().lastIndexOf('/') + 1);
            if (!file.endsWith(".jar")) file = "GameCraft-" + platform + "-" + release.version() + ".jar";
            return download(art.url(), art.sha256(), art.sha1(), dir, file, requireChecksum,
                    "GameCraft " + release.version() + " (" + platform + ")");
        }, executor).exceptionally(ex -> new DownloadResult(false, "Download failed: " + ex.getMessage()));
    }

    /** Downloads a module jar as <id>.jar, or as <id>.pending.jar when <id>.jar is already there. */
    public CompletableFuture<DownloadResult> downloadModuleAsync(String moduleId, String version, Path dir, boolean requireChecksum) {
        return CompletableFuture.supplyAsync(() -> {
            ManifestData data = cached != null ? cached : fetchManifest().orElse(null);
            if (data == null) return new DownloadResult(false, "manifest.xml is not available.");
            ManifestData.ModuleCatalogEntry entry = data.findModule(moduleId).orElse(null);
            if (entry == null) return new DownloadResult(false, "Module '" + moduleId + "' is not in manifest.xml.");
            ManifestData.ModuleVersionEntry ver = entry.findVersion(version).orElse(null);
            if (ver == null) return new DownloadResult(false, "Module '" + entry.id() + "' has no version '" + version + "'.");
            String file = Files.exists(dir.resolve(entry.id() + ".jar")) ? entry.id() + ".pending.jar" : entry.id() + ".jar";
            return download(ver.url(), ver.sha256(), ver.sha1(), dir, file, requireChecksum, entry.id() + " " + ver.version());
        }, executor).exceptionally(ex -> new DownloadResult(false, "Download failed: " + ex.getMessage()));
    }

    private DownloadResult download(String from, String sha256, String sha1, Path dir, String file, boolean requireChecksum, String what) {
        try {
            if (from.isBlank()) return new DownloadResult(false, what + " has no download URL.");
            if (requireChecksum && sha256.isBlank() && sha1.isBlank()) {
                return new DownloadResult(false, what + " has no checksum in manifest.xml, and one is required.");
            }
            byte[] bytes = fetch(URI.create(from.strip()));
            String expected = !sha256.isBlank() ? sha256 : sha1;
            if (!expected.isBlank()) {
                String actual = HexFormat.of().formatHex(MessageDigest.getInstance(!sha256.isBlank() ? "SHA-256" : "SHA-1").digest(bytes));
                if (!actual.equalsIgnoreCase(expected.strip())) return new DownloadResult(false, what + ": checksum mismatch, file not saved.");
            }
            Files.createDirectories(dir);
            Files.write(dir.resolve(file), bytes);
            return new DownloadResult(true, "Downloaded " + what + " to " + file + ".");
        } catch (Exception ex) {
            return new DownloadResult(false, what + ": download failed (" + ex.getMessage() + ").");
        }
    }
}
