/*
 * Holds the parsed manifest as nested immutable records and offers the lookups the command layer
 * needs: a core release, a module catalog entry, a module version, or a platform artifact. Version
 * and id matching ignores case throughout. A request that is null, blank or "latest" resolves
 * through the manifest's latest fields, and falls back to the first list entry when that name is
 * not listed. Lookups scan lists in order and return the first match, so list order decides ties.
 */
package io.github.drarevex.gamecraft.mod.manifest;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Typed view of the parsed manifest. Provides lookup helpers for the command
 * layer so the parsing layer stays free of policy.
 */
public record ManifestData(
        int schema,
        int apiVersion,
        String updatedAt,
        List<Announcement> announcements,
        ResourcePackSpec javaResourcePack,
        ResourcePackSpec bedrockResourcePack,
        String latestCoreVersion,
        String recommendedCoreVersion,
        List<CoreRelease> coreReleases,
        List<ClientModEntry> clientMods,
        List<ModuleCatalogEntry> modules
) {

    public record Announcement(
            String id,
            String level,
            String target,
            boolean active,
            String minVersion,
            String maxVersion,
            String title,
            String url,
            String message
    ) {}

    public record ResourcePackSpec(
            String version,
            String url,
            String sha1,
            String sha256,
            boolean required,
            String prompt
    ) {
        public boolean hasValidUrl() {
            return url != null && (url.startsWith("https://") || url.startsWith("http://"));
        }
    }

    public record PlatformArtifact(
            String platform,
            String mcVersion,
            String url,
            String sha256,
            String sha1
    ) {}

    public record CoreRelease(
            String version,
            String releaseDate,
            String changelog,
            List<PlatformArtifact> artifacts
    ) {
        /**
         * Platform must match exactly, ignoring case, so a null platform only matches an empty
         * one. The Minecraft version matches when either side is empty, when the two are equal, or
         * when the artifact's version contains the request, so "1.20" accepts an artifact for
         * "1.20.4". The first artifact in list order that passes both filters wins.
         */
        public Optional<PlatformArtifact> findArtifact(String platform, String mcVersion) {
            String plat = platform == null ? "" : platform.toLowerCase(Locale.ROOT);
            String mc = mcVersion == null ? "" : mcVersion.toLowerCase(Locale.ROOT);
            Optional<PlatformArtifact> matched = artifacts.stream()
                    .filter(a -> a.platform().equalsIgnoreCase(plat))
                    .filter(a -> mc.isEmpty() || a.mcVersion().isEmpty()
                            || a.mcVersion().equalsIgnoreCase(mc)
                            || a.mcVersion().toLowerCase(Locale.ROOT).contains(mc))
                    .findFirst();
            if (!matched.isPresent() && mc.isEmpty()) {
                return artifacts.stream()
                        .filter(a -> a.platform().equalsIgnoreCase(plat))
                        .findFirst();
            }
            return matched;
        }
    }

    public record ClientModEntry(
            String loader,
            String mcVersion,
            String version,
            String url,
            String sha256,
            String sha1
    ) {}

    public record ModuleVersionEntry(
            String version,
            int apiVersion,
            String url,
            String sha256,
            String sha1
    ) {}

    public record ModuleCatalogEntry(
            String id,
            String name,
            String latest,
            String description,
            List<ModuleVersionEntry> versions
    ) {
        /**
         * Null, blank or "latest" means the catalog's latest. For example, with latest "2.0" and
         * versions [1.0, 1.5], a latest request returns 1.0, the first listed entry. A request for
         * "1.2" returns empty, because explicit requests never fall back.
         */
        public Optional<ModuleVersionEntry> findVersion(String requestedVersion) {
            boolean wantLatest = requestedVersion == null || requestedVersion.isBlank()
                    || "latest".equalsIgnoreCase(requestedVersion);
            String target = wantLatest ? latest : requestedVersion;
            Optional<ModuleVersionEntry> exact = versions.stream()
                    .filter(v -> v.version().equalsIgnoreCase(target))
                    .findFirst();
            if (exact.isPresent() || !wantLatest) {
                return exact;
            }
            // Fall back to the first listed entry.
            return versions.isEmpty() ? Optional.empty() : Optional.of(versions.get(0));
        }
    }

    /**
     * Resolves like the module version lookup. A named version must match exactly, ignoring case,
     * or the result is empty. A latest request that misses latestCoreVersion falls back to the
     * first release listed. Only an empty list then yields empty.
     */
    public Optional<CoreRelease> findCoreRelease(String requestedVersion) {
        boolean wantLatest = requestedVersion == null || requestedVersion.isBlank()
                || "latest".equalsIgnoreCase(requestedVersion);
        String target = wantLatest ? latestCoreVersion : requestedVersion;
        Optional<CoreRelease> exact = coreReleases.stream()
                .filter(r -> r.version().equalsIgnoreCase(target))
                .findFirst();
        if (exact.isPresent() || !wantLatest) {
            return exact;
        }
        return coreReleases.isEmpty() ? Optional.empty() : Optional.of(coreReleases.get(0));
    }

    /**
     * Ids match ignoring case; with duplicate ids, the earlier catalog entry wins.
     */
    public Optional<ModuleCatalogEntry> findModule(String moduleId) {
        if (moduleId == null) {
            return Optional.empty();
        }
        return modules.stream()
                .filter(m -> m.id().equalsIgnoreCase(moduleId))
                .findFirst();
    }
}
