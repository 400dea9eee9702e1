/*
 * Stand-in for PlaceholderAPI: replaces %identifier_params% with what the expansion registered for
 * that identifier returns; placeholders without an expansion (all of them while no stand-in
 * expansion is registered, as with PlaceholderAPI absent) stay as they are.
 */
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");
    private static final Map<String, BiFunction<Player, String, String>> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /** Stand-in only: an expansion answers %identifier_params% for a player (null leaves it as is). */
    public static void registerExpansion(String identifier, BiFunction<Player, String, String> expansion) {
        EXPANSIONS.put(identifier.toLowerCase(), expansion);
    }

    public static String setPlaceholders(Player player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            BiFunction<Player, String, String> expansion = EXPANSIONS.get(m.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.apply(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}
