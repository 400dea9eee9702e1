package io.github.drarevex.gamecraft.mod.compat;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WorldPolicyRules {
    public record Config(
            boolean whitelistMode,
            List<String> allowedWorlds,
            List<String> blockedWorlds,
            boolean allowNether,
            boolean allowEnd,
            Map<String, List<String>> perGameWorlds) {}

    public record Decision(boolean allowed, String reason) {
        public static final Decision ALLOWED = new Decision(true, "");

        public static Decision denied(String reason) {
            return new Decision(false, reason);
        }
    }

    private WorldPolicyRules() {}

    /**
     * Решение, разрешён ли матч в данном мире.
     *
     * @param worldName  id/level-name мира (обязателен; при пустом — разрешено).
     * @param worldAlias опциональный alias мира. Если задан, участвует в сопоставлении
     *                   с паттернами и выводится в тексте отказа.
     * @param environment NORMAL / NETHER / THE_END (регистр и пробелы по краям игнорируются);
     *                    если пусто, Nether/End определяются по имени мира.
     * @param gameId     id активного матча или {@code null} вне игры.
     */
    public static Decision evaluate(
            Config cfg,
            String worldName,
            String worldAlias,
            String environment,
            String gameId) {
        if (cfg == null || worldName == null || worldName.isBlank()) return Decision.ALLOWED;

        String display = (worldAlias != null && !worldAlias.isBlank()) ? worldAlias : worldName;
        String env = environment == null ? "" : environment.trim().toUpperCase(Locale.ROOT);

        if (gameId != null && !gameId.isBlank() && cfg.perGameWorlds() != null) {
            List<String> restricted = cfg.perGameWorlds().get(gameId.toLowerCase(Locale.ROOT));
            if (restricted != null && !restricted.isEmpty()) {
                if (!matchesAny(restricted, worldName, worldAlias)) {
                    return Decision.denied(gameId + " can only be played in: " + String.join(", ", restricted));
                }
                return Decision.ALLOWED;
            }
        }

        boolean isNether = env.equals("NETHER")
                || (env.isEmpty() && worldName.toLowerCase(Locale.ROOT).contains("nether"));
        boolean isEnd = env.equals("THE_END")
                || (env.isEmpty()
                        && (worldName.toLowerCase(Locale.ROOT).contains("the_end")
                                || worldName.equalsIgnoreCase("world_the_end")));
        if (!cfg.allowNether() && isNether) {
            return Decision.denied("GameCraft matches are disabled in Nether worlds");
        }
        if (!cfg.allowEnd() && isEnd) {
            return Decision.denied("GameCraft matches are disabled in End worlds");
        }

        if (cfg.whitelistMode()) {
            return matchesAny(cfg.allowedWorlds(), worldName, worldAlias)
                    ? Decision.ALLOWED
                    : Decision.denied("GameCraft matches are not enabled in world '" + display + "'");
        }
        return matchesAny(cfg.blockedWorlds(), worldName, worldAlias)
                ? Decision.denied("GameCraft matches are disabled in world '" + display + "'")
                : Decision.ALLOWED;
    }

    /**
     * Сопоставление паттернов с именем мира. Паттерн матчится, если после lowercase + trim
     * в точности равен одному из {@code worldName}, шорт-имени после {@code ":"} или
     * {@code worldAlias}; либо принимается {@code "*"} (универсал). Префиксный матч вида
     * {@code "lobby*"} тоже поддержан — по тем же трём именам.
     */
    private static boolean matchesAny(Collection<String> patterns, String worldName, String worldAlias) {
        if (patterns == null || patterns.isEmpty()) return false;
        String lowerName = worldName.toLowerCase(Locale.ROOT);
        String shortName = lowerName.contains(":") ? lowerName.substring(lowerName.indexOf(':') + 1) : lowerName;
        String lowerAlias = worldAlias == null ? "" : worldAlias.trim().toLowerCase(Locale.ROOT);
        for (String raw : patterns) {
            if (raw == null || raw.isBlank()) continue;
            String p = raw.trim().toLowerCase(Locale.ROOT);
            if (p.equals("*")) return true;
            if (p.equals(lowerName) || p.equals(shortName) || (!lowerAlias.isEmpty() && p.equals(lowerAlias))) return true;
            if (p.endsWith("*") && p.length() > 1) {
                String prefix = p.substring(0, p.length() - 1);
                if (lowerName.startsWith(prefix) || shortName.startsWith(prefix) || (!lowerAlias.isEmpty() && lowerAlias.startsWith(prefix))) return true;
            }
        }
        return false;
    }
}
