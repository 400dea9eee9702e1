/*
 * Reads the small YAML subset GameCraft writes (config.yml and each module's games/<id>.yml):
 * nested maps by indentation, full-line and trailing comments, plain, "double" and 'single' quoted
 * scalars, inline [a, b] lists and "- item" lists. Every value is kept under its dotted path, so
 * "worlds:" then "  mode: blacklist" is read with getString("worlds.mode"). A missing or unreadable
 * file, or a line outside that subset, gives an empty configuration.
 */
package io.github.drarevex.gamecraft.mod.config;

import io.github.drarevex.gamecraft.api.ModuleConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class YamlModuleConfiguration implements ModuleConfiguration {

    /** Dotted path to a String scalar or a List of String items. */
    private final Map<String, Object> values;

    private YamlModuleConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public static YamlModuleConfiguration load(Path file) {
        try {
            return new YamlModuleConfiguration(parse(Files.readAllLines(file, StandardCharsets.UTF_8)));
        } catch (IOException | IllegalArgumentException ex) {
            return new YamlModuleConfiguration(Map.of());
        }
    }

    /** Writes the text only when no file is at that path, creating its folders first. */
    public static void writeIfAbsent(Path file, String text) throws IOException {
        if (Files.exists(file)) return;
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> parse(List<String> lines) {
        Map<String, Object> out = new HashMap<>();
        // Open sections as {indent, dotted prefix}; a deeper or equal key closes the ones it leaves.
        Deque<Object[]> sections = new ArrayDeque<>();
        String lastKey = null;
        for (String raw : lines) {
            String line = raw.stripTrailing();
            String body = line.strip();
            if (body.isEmpty() || body.startsWith("#")) continue;
            int indent = line.length() - line.stripLeading().length();
            if (body.equals("-") || body.startsWith("- ")) {
                if (lastKey == null || !(out.get(lastKey) instanceof List)) throw new IllegalArgumentException(raw);
                @SuppressWarnings("unchecked") List<String> list = (List<String>) out.get(lastKey);
                list.add(scalar(body.substring(1)));
                continue;
            }
            int colon = body.indexOf(':');
            if (colon <= 0 || (colon + 1 < body.length() && body.charAt(colon + 1) != ' ')) throw new IllegalArgumentException(raw);
            while (!sections.isEmpty() && (int) sections.peek()[0] >= indent) sections.pop();
            String key = (sections.isEmpty() ? "" : (String) sections.peek()[1]) + unquote(body.substring(0, colon).strip());
            String value = stripComment(body.substring(colon + 1).strip());
            lastKey = key;
            if (value.isEmpty()) {
                // Either a section (deeper keys follow) or a "- item" list (items follow).
                sections.push(new Object[]{indent, key + "."});
                out.put(key, new ArrayList<String>());
            } else if (value.startsWith("[") && value.endsWith("]")) {
                List<String> list = new ArrayList<>();
                String inner = value.substring(1, value.length() - 1).strip();
                if (!inner.isEmpty()) for (String item : inner.split(",")) list.add(scalar(item));
                out.put(key, list);
            } else {
                out.put(key, scalar(value));
            }
        }
        return out;
    }

    private static String scalar(String text) {
        return unquote(stripComment(text.strip()));
    }

    /** Drops a " #" comment after an unquoted value; quoted values are left to unquote. */
    private static String stripComment(String value) {
        if (value.startsWith("\"") || value.startsWith("'")) return value;
        int hash = value.indexOf(" #");
        return hash < 0 ? value : value.substring(0, hash).strip();
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    @Override
    public Optional<String> getString(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    @Override
    public boolean getBoolean(String key, boolean fallback) {
        return getString(key).map(s -> s.equalsIgnoreCase("true") ? Boolean.TRUE : s.equalsIgnoreCase("false") ? Boolean.FALSE : null)
                .orElse(fallback);
    }

    @Override
    public int getInt(String key, int fallback) {
        try {
            return getString(key).map(s -> Integer.parseInt(s.strip())).orElse(fallback);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    @Override
    public List<String> getStringList(String key) {
        return values.get(key) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
