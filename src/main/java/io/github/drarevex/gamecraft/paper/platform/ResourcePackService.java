/*
 * Offers Java players the GameCraft resource pack from the resource-pack settings in config.yml.
 * With source "manifest" the pack URL, SHA-1, required flag and (for a blank configured prompt)
 * prompt come from the cached manifest's Java pack; any other source, or a manifest without a
 * usable pack, falls back to public-url and sha1. Bedrock players, a disabled pack, the sources
 * "disabled" and "none", and a missing http(s) URL send nothing.
 */
package io.github.drarevex.gamecraft.paper.platform;

import io.github.drarevex.gamecraft.mod.manifest.ManifestData;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class ResourcePackService {

    private final GameCraftPlugin plugin;

    public ResourcePackService(GameCraftPlugin plugin) {
        this.plugin = plugin;
    }

    /** Returns true only when a prompt was sent. */
    public boolean sendPackPrompt(Player player) {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("resource-pack.enabled", true) || plugin.bedrockBridge().isBedrockPlayer(player.getUniqueId())) {
            return false;
        }
        String source = cfg.getString("resource-pack.source", "manifest").trim().toLowerCase(Locale.ROOT);
        if ("disabled".equals(source) || "none".equals(source)) {
            return false;
        }
        String url = "";
        String sha1 = "";
        boolean required = cfg.getBoolean("resource-pack.required", false);
        String prompt = cfg.getString("resource-pack.prompt", "Download the GameCraft 2D Boards, Flags & 3D Pieces resource pack?");
        ManifestData.ResourcePackSpec pack = "manifest".equals(source) && plugin.manifestService() != null
                ? plugin.manifestService().cached().map(ManifestData::javaResourcePack).orElse(null) : null;
        if (pack != null && pack.hasValidUrl()) {
            url = pack.url().trim();
            sha1 = pack.sha1() == null ? "" : pack.sha1().trim();
            required = required || pack.required();
            if (prompt == null || prompt.isBlank()) prompt = pack.prompt();
        }
        if (url.isBlank()) {
            url = cfg.getString("resource-pack.public-url", "").trim();
            sha1 = cfg.getString("resource-pack.sha1", "").trim();
        }
        if (!(url.startsWith("https://") || url.startsWith("http://"))) {
            return false;
        }
        player.sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                .packs(ResourcePackInfo.resourcePackInfo(UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)), URI.create(url), sha1))
                .required(required)
                .prompt(MiniMessage.miniMessage().deserialize(prompt == null || prompt.isBlank()
                        ? "Download the GameCraft 2D Boards & Flags resource pack?" : prompt))
                .build());
        return true;
    }
}
