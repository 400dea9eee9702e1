/*
 * Keeps an in-memory catalogue from ISO region codes to English country names, plus two extra
 * entries: EARTH for a global or default choice and ZZ for a hidden choice. normalize reduces any
 * input to a key that exists in the catalogue, and displayName, glyph, emoji and the MiniMessage
 * badge helpers all pass their input through it first. resolve and search are the lookup paths for
 * free text typed by a player. The map is built once when the class loads and is read-only after
 * that.
 */
package io.github.drarevex.gamecraft.mod.flag;

import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public final class CountryCatalog {
    public static final String EARTH = "EARTH";
    public static final String UNKNOWN = "ZZ";
    /**
     * Order matters here because it is kept as given. It is not sorted like the catalogue.
     */
    public static final List<String> POPULAR_CODES = List.of(
            "US", "GB", "BD", "IN", "CA", "DE", "FR", "BR", "JP", "KR",
            "AU", "ID", "PH", "PK", "TR", "PL", "RU", "ES", "MX", "IT",
            "NL", "SE", "SA", "EG", EARTH
    );
    /**
     * A TreeMap backs this map, so iteration runs in alphabetical order of code. This fixes which
     * entry wins when resolve finds more than one fuzzy match.
     */
    private static final Map<String, String> COUNTRIES = buildCatalog();

    private CountryCatalog() {
    }

    private static Map<String, String> buildCatalog() {
        Map<String, String> map = new TreeMap<>();
        for (String code : Locale.getISOCountries()) {
            Locale loc = new Locale.Builder().setRegion(code).build();
            String name = loc.getDisplayCountry(Locale.ENGLISH);
            map.put(code.toUpperCase(Locale.ROOT), name);
        }
        map.put(EARTH, "Earth (Global)");
        map.put(UNKNOWN, "Hidden / Unset");
        return Collections.unmodifiableMap(map);
    }

    public static Map<String, String> all() {
        return COUNTRIES;
    }

    /**
     * Blank, null or unrecognised input falls back to EARTH, so the result is always a key present
     * in COUNTRIES. The word OFF is accepted here as well as NONE and HIDDEN.
     */
    public static String normalize(String input) {
        if (input == null || input.isBlank()) return EARTH;
        String clean = input.trim().toUpperCase(Locale.ROOT);
        if (clean.equals("GLOBAL") || clean.equals("WORLD") || clean.equals("EARTH")) return EARTH;
        if (clean.equals("NONE") || clean.equals("HIDDEN") || clean.equals("OFF") || clean.equals(UNKNOWN)) return UNKNOWN;
        if (COUNTRIES.containsKey(clean)) return clean;
        return EARTH;
    }

    /**
     * Matches are tried in four tiers, and each tier returns the first hit: an alias or an exact
     * code, then an exact name ignoring case, then a name prefix, then a name substring. Because
     * the map is ordered by code, a fuzzy query that matches several names resolves to the one
     * with the smallest code. It returns empty when no tier matches, rather than falling back to
     * EARTH.
     */
    public static Optional<String> resolve(String query) {
        if (query == null || query.isBlank()) return Optional.empty();
        String q = query.trim();
        String up = q.toUpperCase(Locale.ROOT);
        if (up.equals("GLOBAL") || up.equals("WORLD") || up.equals("EARTH")) return Optional.of(EARTH);
        if (up.equals("NONE") || up.equals("HIDDEN") || up.equals(UNKNOWN)) return Optional.of(UNKNOWN);
        if (COUNTRIES.containsKey(up)) return Optional.of(up);

        String low = q.toLowerCase(Locale.ROOT);
        for (var e : COUNTRIES.entrySet()) {
            if (e.getValue().equalsIgnoreCase(q)) return Optional.of(e.getKey());
        }
        for (var e : COUNTRIES.entrySet()) {
            if (e.getValue().toLowerCase(Locale.ROOT).startsWith(low)) return Optional.of(e.getKey());
        }
        for (var e : COUNTRIES.entrySet()) {
            if (e.getValue().toLowerCase(Locale.ROOT).contains(low)) return Optional.of(e.getKey());
        }
        return Optional.empty();
    }

    /**
     * ZZ is always excluded, while EARTH can appear. A query matches when it is a substring of
     * either the code or the name, so "us" matches code US and also every name containing "us".
     */
    public static List<Map.Entry<String, String>> search(String query) {
        if (query == null || query.isBlank()) {
            return COUNTRIES.entrySet().stream().filter(e -> !e.getKey().equals(UNKNOWN)).toList();
        }
        String low = query.trim().toLowerCase(Locale.ROOT);
        return COUNTRIES.entrySet().stream()
                .filter(e -> !e.getKey().equals(UNKNOWN))
                .filter(e -> e.getKey().toLowerCase(Locale.ROOT).contains(low)
                        || e.getValue().toLowerCase(Locale.ROOT).contains(low))
                .toList();
    }

    public static String displayName(String code) {
        return COUNTRIES.getOrDefault(normalize(code), "Earth (Global)");
    }

    public static String glyph(String code) {
        String norm = normalize(code);
        if (norm.equals(EARTH) || norm.equals("IL")) return Character.toString(0xE6FF);
        if (norm.equals(UNKNOWN)) return Character.toString(0xE6FE);

        // Two-letter codes map onto a 26x26 grid of private-use glyphs starting at U+E000
        if (norm.length() == 2
                && norm.charAt(0) >= 'A' && norm.charAt(0) <= 'Z'
                && norm.charAt(1) >= 'A' && norm.charAt(1) <= 'Z') {
            return Character.toString(0xE000 + (norm.charAt(0) - 'A') * 26 + (norm.charAt(1) - 'A'));
        }
        return Character.toString(0xE6FF);
    }

    public static String emoji(String code) {
        String norm = normalize(code);
        if (norm.equals(EARTH)) return "🌍";
        if (norm.equals(UNKNOWN)) return "🌐";
        // A flag emoji is two regional indicator code points, one for each letter. For US this is
        // 0x1F1E6+20 = 0x1F1FA followed by 0x1F1E6+18 = 0x1F1F8.
        if (norm.length() != 2 || !norm.chars().allMatch(c -> c >= 'A' && c <= 'Z')) return "🌐";
        // Regional indicator symbols
        int first = 0x1F1E6 + (norm.charAt(0) - 'A');
        int second = 0x1F1E6 + (norm.charAt(1) - 'A');
        return new String(Character.toChars(first)) + new String(Character.toChars(second));
    }

    /**
     * The result is MiniMessage markup, not plain text. The glyph form depends on the
     * gamecraft:flags font, and the emoji form does not.
     */
    public static String flagBadgeMini(String code, boolean useResourcePackGlyph) {
        String norm = normalize(code);
        if (useResourcePackGlyph) {
            return "<dark_gray>[</dark_gray><white><font:gamecraft:flags>" + glyph(norm) + "</font></white><dark_gray>]</dark_gray>";
        }
        return "<dark_gray>[</dark_gray><white>" + emoji(norm) + "</white><dark_gray>]</dark_gray>";
    }

    public static String formatPlayerMini(String code, String playerName, boolean useResourcePackGlyph) {
        // The player name is escaped, so tags inside a name are shown literally instead of being
        // parsed. A null name becomes "Player".
        return flagBadgeMini(code, useResourcePackGlyph) + " " + MiniMessageParser.escape(playerName == null ? "Player" : playerName);
    }
}
