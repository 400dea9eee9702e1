/*
 * Tests YamlModuleConfiguration on config.yml-style text (nested maps, comments, quoted scalars,
 * both list forms), on missing and malformed files, and writeIfAbsent keeping an existing file.
 */
package io.github.drarevex.gamecraft.mod.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class YamlModuleConfigurationTest {
    /**
     * JUnit gives each test a fresh directory.
     */
    @TempDir Path dir;

    @Test
    void readsNestedMapsListsAndQuotedScalars() throws Exception {
        Path file = dir.resolve("config.yml");
        // The file does not exist yet, so this call creates it.
        YamlModuleConfiguration.writeIfAbsent(file, """
            config-version: 3
            # comment
            manifest:
              url: https://host.example/manifest.xml
              enabled: false # trailing comment
            chat:
              global-prefix: "!"
              quote: 'it''s "x" # not a comment'
            ai:
              depth:
                hard: 6
            modules:
              enabled-games: []
              disabled-games:
                - chess
                - "uno"
              inline: [a, 'b c']
            """);
        YamlModuleConfiguration yaml = YamlModuleConfiguration.load(file);
        assertEquals(3, yaml.getInt("config-version", 0));
        assertEquals(Optional.of("https://host.example/manifest.xml"), yaml.getString("manifest.url"));
        assertFalse(yaml.getBoolean("manifest.enabled", true));
        assertEquals(Optional.of("!"), yaml.getString("chat.global-prefix"));
        // Inside single quotes, two apostrophes give one, and a # is kept as text instead of
        // starting a comment.
        assertEquals(Optional.of("it's \"x\" # not a comment"), yaml.getString("chat.quote"));
        assertEquals(6, yaml.getInt("ai.depth.hard", 0));
        // A value that is not a number gives back the default 7.
        assertEquals(7, yaml.getInt("manifest.url", 7));
        assertEquals(List.of(), yaml.getStringList("modules.enabled-games"));
        assertEquals(List.of("chess", "uno"), yaml.getStringList("modules.disabled-games"));
        assertEquals(List.of("a", "b c"), yaml.getStringList("modules.inline"));
        // A key that holds a nested map yields no string.
        assertTrue(yaml.getString("modules").isEmpty());

        // The file now exists, so this different content must not replace it; the reload still
        // reads 3.
        YamlModuleConfiguration.writeIfAbsent(file, "config-version: 4\n");
        assertEquals(3, YamlModuleConfiguration.load(file).getInt("config-version", 0));
    }

    @Test
    void missingOrMalformedFileIsEmpty() throws Exception {
        // The first line is valid and the second is not. The check below shows that even "a" is
        // then missing, so the whole file counts as empty.
        Path bad = Files.writeString(dir.resolve("bad.yml"), "a: 1\nthis is not yaml\n");
        for (Path p : List.of(dir.resolve("missing.yml"), bad)) {
            YamlModuleConfiguration yaml = YamlModuleConfiguration.load(p);
            assertTrue(yaml.getString("a").isEmpty());
            // Both files must give back the supplied default.
            assertTrue(yaml.getBoolean("a", true));
        }
    }
}
