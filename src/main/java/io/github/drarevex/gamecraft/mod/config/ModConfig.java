/*
 * Loads the plugin's settings from config.yml in a given directory, first writing a built-in
 * default file there if none exists. Each getter reads one dotted key from the parsed YAML and
 * supplies its own default when the key is missing. isWorldAllowed combines the worlds settings
 * into a WorldPolicyRules.Config to decide whether a dimension may host matches. setModuleEnabled
 * changes the module lists, writes the whole file again from the current getter values, and
 * reloads it so later reads see the change.
 */
package io.github.drarevex.gamecraft.mod.config;

import io.github.drarevex.gamecraft.mod.compat.WorldPolicyRules;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ModConfig {
    /**
     * Written to disk only when config.yml is absent. The fallback defaults in the getters below
     * repeat these values, so a default changed here must also be changed in its getter, or a file
     * missing that key will behave differently from a fresh file.
     */
    private static final String DEFAULT_YAML = """
        config-version: 3

        manifest:
          enabled: true
          url: https://gamecraft.example/manifest.xml
          allow-custom-hosts: false
          show-announcements: true

        updates:
          remind-admins-on-join: true
          auto-download-modules: false
          require-checksum: false

        gameplay:
          # Vanilla Java players automatically play in 2D Rhea Dialog mode.
          # Modded clients default to 3D and can switch freely via /gc mode 2d|3d|auto.
          enable-2d-mode: true
          default-modded-mode: 3d
          auto-open-2d-board: true

        worlds:
          # mode: blacklist (allow all dimensions EXCEPT blocked-worlds) OR whitelist (ONLY allowed-worlds)
          # Use Minecraft dimension IDs such as minecraft:overworld, minecraft:the_nether, minecraft:the_end
          mode: blacklist
          allowed-worlds: []
          blocked-worlds: []
          allow-nether: true
          allow-end: true
          end-match-on-world-change: true

        behavior:
          # Anti-abuse and modern modpack server compatibility controls
          match-cooldown-seconds: 0
          max-concurrent-matches: 0
          max-matches-per-world: 0
          prevent-combat-in-match: true
          luckperms-enabled: true
          viaversion-enabled: true
          viaversion-legacy-mode: chat-fallback

        flags:
          # Standalone country flags strictly inside GameCraft UIs, match chat, and leaderboards.
          enabled: true
          prompt-on-first-play: true
          use-glyphs: true

        chat:
          # Automatically isolates multiplayer match participants into a private Match Chat channel.
          auto-match-channel: true
          global-prefix: "!"

        resource-pack:
          # Default 'manifest' prompts unmodded Java players using manifest.xml's resource pack URL & SHA-1.
          # Allowed values: manifest, custom, disabled
          enabled: true
          source: manifest
          prompt-on-join: true
          skip-if-modded: true
          required: false
          public-url: ""
          sha1: ""
          prompt: "Download the GameCraft 2D Boards, Flags & 3D Pieces resource pack?"

        modules:
          # Drop game module JARs (chess.jar, checkers.jar, ludo.jar, chinese-checkers.jar,
          # monopoly.jar, uno.jar, solitaire.jar, sudoku.jar) into config/gamecraft/modules/.
          auto-load-all: true
          enabled-games: []
          disabled-games: []

        bedrock:
          # Floodgate / Geyser Bedrock players strictly use 3D + Forms/Dialogs with Bedrock resource pack required.
          enabled: true
          auto-open-forms: true
          require-resource-pack: true

        ui:
          # Live in-game HUD notifications: top-right Toasts, TabList seat rosters, and active-turn BossBars.
          toasts: true
          tablist: true
          bossbar: true
        """;

    private final Path file;
    /**
     * reload swaps in a new parsed object as one reference, and volatile makes that swap visible
     * to other threads. Each getter reads the field again, so a caller that uses several getters
     * during a concurrent reload can mix values from the old and new file.
     */
    private volatile YamlModuleConfiguration yaml;

    /**
     * Settings load at once, so getters work as soon as the constructor returns.
     */
    public ModConfig(Path configDir) {
        this.file = configDir.resolve("config.yml");
        reload();
    }

    public void reload() {
        // An IOException while writing the default file is ignored, and loading still goes ahead
        // on whatever file is at that path.
        try { YamlModuleConfiguration.writeIfAbsent(file, DEFAULT_YAML); } catch (IOException ignored) {}
        this.yaml = YamlModuleConfiguration.load(file);
    }

    // ──────────────────────────────────────────────────────────────────────
    // Manifest & Updates
    // ──────────────────────────────────────────────────────────────────────

    public boolean manifestEnabled() { return yaml.getBoolean("manifest.enabled", true); }
    /**
     * Returned as written with no URL check; any check on custom hosts is left to the callers of
     * manifestAllowCustomHosts.
     */
    public String manifestUrl() { return yaml.getString("manifest.url").orElse("https://gamecraft.example/manifest.xml"); }
    public boolean manifestAllowCustomHosts() { return yaml.getBoolean("manifest.allow-custom-hosts", false); }
    public boolean manifestShowAnnouncements() { return yaml.getBoolean("manifest.show-announcements", true); }
    public boolean remindAdminsOnJoin() { return yaml.getBoolean("updates.remind-admins-on-join", true); }
    public boolean autoDownloadModules() { return yaml.getBoolean("updates.auto-download-modules", false); }
    public boolean requireUpdateChecksum() { return yaml.getBoolean("updates.require-checksum", false); }

    // ──────────────────────────────────────────────────────────────────────
    // Gameplay Modes
    // ──────────────────────────────────────────────────────────────────────

    public boolean enable2DMode() { return yaml.getBoolean("gameplay.enable-2d-mode", true); }
    public String defaultModdedMode() { return yaml.getString("gameplay.default-modded-mode").orElse("3d"); }
    public boolean autoOpen2DBoard() { return yaml.getBoolean("gameplay.auto-open-2d-board", true); }

    // ──────────────────────────────────────────────────────────────────────
    // World, Match Anti-Abuse & Compatibility Controls
    // ──────────────────────────────────────────────────────────────────────

    public String worldsMode() { return yaml.getString("worlds.mode").orElse("blacklist").toLowerCase(Locale.ROOT); }
    public List<String> allowedWorlds() { return yaml.getStringList("worlds.allowed-worlds"); }
    public List<String> blockedWorlds() { return yaml.getStringList("worlds.blocked-worlds"); }
    public boolean allowNether() { return yaml.getBoolean("worlds.allow-nether", true); }
    public boolean allowEnd() { return yaml.getBoolean("worlds.allow-end", true); }
    public boolean endMatchOnWorldChange() { return yaml.getBoolean("worlds.end-match-on-world-change", true); }

    /**
     * Negative values are clamped, so -5 becomes 0. The same clamping applies to the two limits
     * below, and setModuleEnabled writes the clamped number back to the file.
     */
    public int matchCooldownSeconds() { return Math.max(0, yaml.getInt("behavior.match-cooldown-seconds", 0)); }
    public int maxConcurrentMatches() { return Math.max(0, yaml.getInt("behavior.max-concurrent-matches", 0)); }
    public int maxMatchesPerWorld() { return Math.max(0, yaml.getInt("behavior.max-matches-per-world", 0)); }
    public boolean preventCombatInMatch() { return yaml.getBoolean("behavior.prevent-combat-in-match", true); }
    public boolean luckPermsEnabled() { return yaml.getBoolean("behavior.luckperms-enabled", true); }
    public boolean viaVersionEnabled() { return yaml.getBoolean("behavior.viaversion-enabled", true); }
    public String viaVersionLegacyMode() { return yaml.getString("behavior.viaversion-legacy-mode").orElse("chat-fallback"); }

    /**
     * A null or blank key returns true before any world rule is checked, so callers without a
     * dimension ID are never refused.
     */
    public boolean isWorldAllowed(String dimensionKey) {
        if (dimensionKey == null || dimensionKey.isBlank()) return true;
        String lower = dimensionKey.toLowerCase(Locale.ROOT);
        // The environment is inferred from the lowercased key, and "nether" is tested first.
        // Examples: "minecraft:the_nether" gives NETHER, "minecraft:the_end" or a bare "end" gives
        // THE_END, and "minecraft:overworld" gives NORMAL. A key containing both "nether" and
        // "the_end" is classed as NETHER.
        String env = lower.contains("nether") ? "NETHER" : (lower.contains("the_end") || lower.equals("end") ? "THE_END" : "NORMAL");

        // The policy is rebuilt on every call from the current getters, so a reload takes effect
        // here with no cached state. The last argument is always an empty map.
        WorldPolicyRules.Config policy = new WorldPolicyRules.Config(
            "whitelist".equals(worldsMode()),
            allowedWorlds(),
            blockedWorlds(),
            allowNether(),
            allowEnd(),
            Map.of()
        );
        // The key is passed as given, not lowercased, so its comparison with the allowed or
        // blocked lists depends on WorldPolicyRules. The two null arguments are fixed for every
        // call from here.
        return WorldPolicyRules.evaluate(policy, dimensionKey, null, env, null).allowed();
    }

    // ──────────────────────────────────────────────────────────────────────
    // Country Flags, Match Chat & Resource Pack
    // ──────────────────────────────────────────────────────────────────────

    public boolean flagsEnabled() { return yaml.getBoolean("flags.enabled", true); }
    public boolean promptFlagOnFirstPlay() { return yaml.getBoolean("flags.prompt-on-first-play", true); }
    public boolean flagGlyphsEnabled() { return yaml.getBoolean("flags.use-glyphs", true); }

    public boolean autoMatchChatEnabled() { return yaml.getBoolean("chat.auto-match-channel", true); }
    public String globalChatPrefix() { return yaml.getString("chat.global-prefix").orElse("!"); }

    public boolean resourcePackEnabled() { return yaml.getBoolean("resource-pack.enabled", true); }
    public String resourcePackSource() { return yaml.getString("resource-pack.source").orElse("manifest"); }
    public boolean resourcePackPromptOnJoin() { return yaml.getBoolean("resource-pack.prompt-on-join", true); }
    public boolean resourcePackSkipIfModded() { return yaml.getBoolean("resource-pack.skip-if-modded", true); }
    public boolean resourcePackRequired() { return yaml.getBoolean("resource-pack.required", false); }
    public String resourcePackPublicUrl() { return yaml.getString("resource-pack.public-url").orElse(""); }
    public String resourcePackSha1() { return yaml.getString("resource-pack.sha1").orElse(""); }
    /**
     * Repeats the default prompt text from DEFAULT_YAML, so both places must match.
     */
    public String resourcePackPrompt() { return yaml.getString("resource-pack.prompt").orElse("Download the GameCraft 2D Boards, Flags & 3D Pieces resource pack?"); }

    // ──────────────────────────────────────────────────────────────────────
    // Module Loading
    // ──────────────────────────────────────────────────────────────────────

    public boolean autoLoadAllModules() { return yaml.getBoolean("modules.auto-load-all", true); }
    public List<String> enabledGames() { return yaml.getStringList("modules.enabled-games"); }
    public List<String> disabledGames() { return yaml.getStringList("modules.disabled-games"); }

    // ──────────────────────────────────────────────────────────────────────
    // Bedrock & UI
    // ──────────────────────────────────────────────────────────────────────

    public boolean bedrockEnabled() { return yaml.getBoolean("bedrock.enabled", true); }
    public boolean bedrockAutoOpenForms() { return yaml.getBoolean("bedrock.auto-open-forms", true); }
    public boolean bedrockRequireResourcePack() { return yaml.getBoolean("bedrock.require-resource-pack", true); }
    public boolean toastsEnabled() { return yaml.getBoolean("ui.toasts", true); }
    public boolean tablistEnabled() { return yaml.getBoolean("ui.tablist", true); }
    public boolean bossbarEnabled() { return yaml.getBoolean("ui.bossbar", true); }

    /** Enables or disables a game module and rewrites config.yml from the current values, then reloads it. */
    public void setModuleEnabled(String id, boolean enabled) throws IOException {
        // Mutable copies are made so the add and remove calls below do not rely on whether the
        // returned lists accept changes.
        List<String> en = new ArrayList<>(enabledGames());
        List<String> dis = new ArrayList<>(disabledGames());
        if (enabled) {
            // List.remove drops only the first match, so an ID listed twice in the file still
            // appears once after this call. Enabling "chess" when disabled-games is [chess] and
            // enabled-games is [] gives disabled [] and enabled [chess].
            dis.remove(id);
            if (!en.contains(id)) en.add(id);
        } else {
            en.remove(id);
            if (!dis.contains(id)) dis.add(id);
        }

        // The whole file is rebuilt from getter values, not edited in place. Comments from the
        // default file and any keys not written here are lost, and keys missing from the file are
        // filled in with the getter defaults.
        StringBuilder sb = new StringBuilder();
        sb.append("config-version: 3\n\n");
        sb.append("manifest:\n");
        sb.append("  enabled: ").append(manifestEnabled()).append('\n');
        sb.append("  url: ").append(manifestUrl()).append('\n');
        sb.append("  allow-custom-hosts: ").append(manifestAllowCustomHosts()).append('\n');
        sb.append("  show-announcements: ").append(manifestShowAnnouncements()).append('\n');

        sb.append("\nupdates:\n");
        sb.append("  remind-admins-on-join: ").append(remindAdminsOnJoin()).append('\n');
        sb.append("  auto-download-modules: ").append(autoDownloadModules()).append('\n');
        sb.append("  require-checksum: ").append(requireUpdateChecksum()).append('\n');

        sb.append("\ngameplay:\n");
        sb.append("  enable-2d-mode: ").append(enable2DMode()).append('\n');
        sb.append("  default-modded-mode: ").append(defaultModdedMode()).append('\n');
        sb.append("  auto-open-2d-board: ").append(autoOpen2DBoard()).append('\n');

        sb.append("\nworlds:\n");
        // The mode is written lowercased, so the file may differ in case from what the user typed.
        sb.append("  mode: ").append(worldsMode()).append('\n');
        appendList(sb, "allowed-worlds", allowedWorlds());
        appendList(sb, "blocked-worlds", blockedWorlds());
        sb.append("  allow-nether: ").append(allowNether()).append('\n');
        sb.append("  allow-end: ").append(allowEnd()).append('\n');
        sb.append("  end-match-on-world-change: ").append(endMatchOnWorldChange()).append('\n');

        sb.append("\nbehavior:\n");
        // These counts come from the clamping getters, so a negative value in the file is written
        // back as 0.
        sb.append("  match-cooldown-seconds: ").append(matchCooldownSeconds()).append('\n');
        sb.append("  max-concurrent-matches: ").append(maxConcurrentMatches()).append('\n');
        sb.append("  max-matches-per-world: ").append(maxMatchesPerWorld()).append('\n');
        sb.append("  prevent-combat-in-match: ").append(preventCombatInMatch()).append('\n');
        sb.append("  luckperms-enabled: ").append(luckPermsEnabled()).append('\n');
        sb.append("  viaversion-enabled: ").append(viaVersionEnabled()).append('\n');
        sb.append("  viaversion-legacy-mode: ").append(viaVersionLegacyMode()).append('\n');

        sb.append("\nflags:\n");
        sb.append("  enabled: ").append(flagsEnabled()).append('\n');
        sb.append("  prompt-on-first-play: ").append(promptFlagOnFirstPlay()).append('\n');
        sb.append("  use-glyphs: ").append(flagGlyphsEnabled()).append('\n');

        sb.append("\nchat:\n");
        sb.append("  auto-match-channel: ").append(autoMatchChatEnabled()).append('\n');
        // Only fields written in quotes have their double quotes escaped. Unquoted values such as
        // the manifest URL, the modes and list items go in as they are.
        sb.append("  global-prefix: \"").append(globalChatPrefix().replace("\"", "\\\"")).append("\"\n");

        sb.append("\nresource-pack:\n");
        sb.append("  enabled: ").append(resourcePackEnabled()).append('\n');
        sb.append("  source: ").append(resourcePackSource()).append('\n');
        sb.append("  prompt-on-join: ").append(resourcePackPromptOnJoin()).append('\n');
        sb.append("  skip-if-modded: ").append(resourcePackSkipIfModded()).append('\n');
        sb.append("  required: ").append(resourcePackRequired()).append('\n');
        sb.append("  public-url: \"").append(resourcePackPublicUrl().replace("\"", "\\\"")).append("\"\n");
        sb.append("  sha1: \"").append(resourcePackSha1().replace("\"", "\\\"")).append("\"\n");
        sb.append("  prompt: \"").append(resourcePackPrompt().replace("\"", "\\\"")).append("\"\n");

        sb.append("\nmodules:\n");
        sb.append("  auto-load-all: ").append(autoLoadAllModules()).append('\n');
        // Uses the updated local lists, not enabledGames() and disabledGames(), because the file
        // on disk does not yet hold the change.
        appendList(sb, "enabled-games", en);
        appendList(sb, "disabled-games", dis);

        sb.append("\nbedrock:\n");
        sb.append("  enabled: ").append(bedrockEnabled()).append('\n');
        sb.append("  auto-open-forms: ").append(bedrockAutoOpenForms()).append('\n');
        sb.append("  require-resource-pack: ").append(bedrockRequireResourcePack()).append('\n');

        sb.append("\nui:\n");
        sb.append("  toasts: ").append(toastsEnabled()).append('\n');
        sb.append("  tablist: ").append(tablistEnabled()).append('\n');
        sb.append("  bossbar: ").append(bossbarEnabled()).append('\n');

        // The parent is the directory given to the constructor, so it is created again if it was
        // removed after startup.
        Files.createDirectories(file.getParent());
        // writeString truncates and replaces the old file. If it throws, the in-memory settings
        // stay as they were, because reload is not reached.
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        // The default-writing step in reload does nothing here because the file now exists, so
        // this simply re-parses the text just written.
        reload();
    }

    /**
     * Writes one two-space-indented list key. A null or empty list becomes the inline form "key:
     * []". Otherwise each item goes on its own line under the key, so ["chess","uno"] becomes
     * "enabled-games:" followed by "    - chess" and "    - uno". Items are written unquoted.
     */
    private static void appendList(StringBuilder sb, String key, List<String> items) {
        sb.append("  ").append(key).append(':');
        if (items == null || items.isEmpty()) {
            sb.append(" []\n");
        } else {
            sb.append('\n');
            for (String s : items) {
                sb.append("    - ").append(s).append('\n');
            }
        }
    }
}
