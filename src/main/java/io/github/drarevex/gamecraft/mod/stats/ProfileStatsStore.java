/*
 * Defines the storage contract for player profiles, per-game statistics and match results,
 * together with the records and enums that travel through it. Every operation returns a
 * CompletionStage, so an implementation can do its I/O off the caller's thread. The static
 * computeElo and nextElos helpers hold the shared rating arithmetic.
 */
package io.github.drarevex.gamecraft.mod.stats;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

public interface ProfileStatsStore {
    enum RenderMode {
        AUTO,
        MODE_2D,
        MODE_3D;

        /**
         * Null or unrecognized input gives AUTO. Input is trimmed and uppercased, so " 3d " gives
         * MODE_3D, and aliases such as "DIALOG" map to MODE_2D.
         */
        public static RenderMode parse(String raw) {
            if (raw == null) return AUTO;
            return switch (raw.trim().toUpperCase(Locale.ROOT)) {
                case "2D", "MODE_2D", "DIALOG" -> MODE_2D;
                case "3D", "MODE_3D", "MOD" -> MODE_3D;
                default -> AUTO;
            };
        }

        /**
         * Short display text for each mode.
         */
        public String label() {
            return switch (this) {
                case AUTO -> "Auto";
                case MODE_2D -> "2D";
                case MODE_3D -> "3D";
            };
        }
    }

    /** Сортировка лидерборда. */
    enum LeaderboardSort {
        ELO,
        WINS,
        WINRATE,
        STREAK;

        /**
         * Matching is on the trimmed, lowercased text; null or unknown values give ELO.
         */
        public static LeaderboardSort parse(String raw) {
            if (raw == null) return ELO;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "wins", "w" -> WINS;
                case "winrate", "wr", "rate" -> WINRATE;
                case "streak", "best" -> STREAK;
                default -> ELO;
            };
        }
    }

    record PlayerProfile(
            UUID playerId,
            String playerName,
            String countryCode,
            boolean countryChosen,
            RenderMode renderMode,
            long updatedAt
    ) {
    }

    record PlayerGameStats(
            UUID playerId,
            String playerName,
            String countryCode,
            String gameId,
            int wins,
            int losses,
            int draws,
            int gamesPlayed,
            int eloRating,
            int winStreak,
            int bestStreak,
            long lastPlayed
    ) {
        /**
         * Three wins in four games gives 75.0. Zero games returns 0.0 instead of dividing by zero.
         */
        public double winRatePercent() {
            return gamesPlayed <= 0 ? 0.0 : wins * 100.0 / gamesPlayed;
        }
    }

    /**
     * Снимок результата одной завершённой партии; ELO применяется автоматически для PVP матчей.
     */
    record MatchOutcome(
            UUID matchId,
            String gameId,
            boolean pvp,
            UUID winnerId,           // null при ничьей или победе AI
            String winnerName,       // null или пусто при ничьей
            List<UUID> humanPlayers,
            List<String> participantNames,
            long durationSeconds,
            long finishedAt
    ) {
    }

    CompletionStage<PlayerProfile> loadOrCreateProfile(UUID playerId, String playerName);

    CompletionStage<Void> updateCountry(UUID playerId, String playerName, String countryCode);

    CompletionStage<Void> updateRenderMode(UUID playerId, String playerName, RenderMode mode);

    CompletionStage<Void> recordMatch(MatchOutcome outcome);

    CompletionStage<Optional<PlayerGameStats>> loadPlayerStats(UUID playerId, String gameId);

    CompletionStage<List<PlayerGameStats>> loadAllPlayerStats(UUID playerId);

    CompletionStage<List<PlayerGameStats>> loadLeaderboard(String gameId, LeaderboardSort sort, int limit, int offset);

    /**
     * The humans' new ratings after a match, given each one's current rating. Ratings change only
     * for PvP matches with at least two humans; otherwise the map is empty.
     */
    static Map<UUID, Integer> nextElos(MatchOutcome outcome, Function<UUID, Integer> currentElo) {
        // ELO для PVP: при двух игроках соперником считается другой игрок,
        // иначе — средний рейтинг всех участников матча.
        Map<UUID, Integer> nextElos = new HashMap<>();
        if (!outcome.pvp() || outcome.humanPlayers().size() < 2) return nextElos;
        Map<UUID, Integer> currentElos = new HashMap<>();
        for (UUID pid : outcome.humanPlayers()) currentElos.put(pid, currentElo.apply(pid));
        // The average includes the player themself. For ratings 1000, 1200 and 1100 it is 1100.
        int avgOpp = (int) Math.round(currentElos.values().stream().mapToInt(Integer::intValue).average().orElse(1000));
        for (UUID pid : outcome.humanPlayers()) {
            int rating = currentElos.get(pid);
            // A null winnerId scores 0.5 for everyone; otherwise the winner scores 1 and the rest 0.
            double score = outcome.winnerId() == null ? 0.5
                    : (pid.equals(outcome.winnerId()) ? 1.0 : 0.0);
            // With exactly two players the opponent is the other player's rating, so 1000 against
            // 1200 uses 1200. Larger matches use avgOpp.
            int opp = outcome.humanPlayers().size() == 2
                    ? currentElos.entrySet().stream().filter(e -> !e.getKey().equals(pid)).mapToInt(Map.Entry::getValue).findFirst().orElse(1000)
                    : avgOpp;
            // Only the first element is used, so each player's rating moves independently against
            // its own opp.
            nextElos.put(pid, computeElo(rating, opp, score)[0]);
        }
        return nextElos;
    }

    /**
     * Расчёт обновлённых ELO для двух игроков после матча.
     * <p>Стандартная формула Эло с K=32, рейтинг не опускается ниже 100.
     * Возвращает {@code [eloA_new, eloB_new]}.
     */
    static int[] computeElo(int ratingA, int ratingB, double scoreA) {
        // Expected score from the rating gap. At 1000 against 1200 it is 1/(1+10^0.5), about
        // 0.240.
        double expectedA = 1.0 / (1.0 + Math.pow(10.0, (ratingB - ratingA) / 400.0));
        double expectedB = 1.0 - expectedA;
        int k = 32;
        // Rounded to the nearest integer and never below 100. If 1000 beats 1200, A becomes
        // 1000+32×0.760, rounded to 1024.
        int nextA = Math.max(100, (int) Math.round(ratingA + k * (scoreA - expectedA)));
        // Computed from its own expectation. In the same example B becomes 1200−32×0.760, rounded
        // to 1176.
        int nextB = Math.max(100, (int) Math.round(ratingB + k * ((1.0 - scoreA) - expectedB)));
        return new int[]{nextA, nextB};
    }
}
