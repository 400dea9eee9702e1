/*
 * Keeps player profiles, per-game stats and match history in memory and mirrors them to one
 * pretty-printed JSON file under the config directory. The constructor reads that file once. Each
 * mutating method changes the concurrent maps first and then calls saveSync, which writes a full
 * snapshot to a temporary file and moves it over the real one while holding writeLock. Most
 * operations run as stages on the supplied executor, but updateCountry and updateRenderMode change
 * the maps on the caller's thread and only defer the save. "overall" rows are never stored;
 * aggregatePlayer builds them from the per-game rows when asked.
 */
package io.github.drarevex.gamecraft.mod.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.github.drarevex.gamecraft.mod.flag.CountryCatalog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public final class ModDatabaseStore implements ProfileStatsStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Type passed to Gson when parsing the file back into a DbSnapshot record.
     */
    private static final Type SNAPSHOT_TYPE = new TypeToken<DbSnapshot>() {}.getType();
    /** How many of the newest matches history keeps and the file holds. */
    private static final int HISTORY_LIMIT = 250;

    private final Path dbFile;
    private final Executor ioExecutor;
    /**
     * Serializes saveSync so two executor tasks never write the temporary file or move it at the
     * same time.
     */
    private final Object writeLock = new Object();

    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Keyed by statKey, for example "<uuid>:chess", using the game id as recordMatch lowercased
     * it.
     */
    private final Map<String, PlayerGameStats> stats = new ConcurrentHashMap<>();
    /**
     * A plain ArrayList, so every access is wrapped in synchronized (history). It keeps the newest
     * HISTORY_LIMIT matches, the ones written to disk.
     */
    private final List<MatchOutcome> history = new ArrayList<>();

    public ModDatabaseStore(Path configDir, Executor executor) {
        // The database folder is not created here; saveSync creates it on the first write.
        this.dbFile = configDir.resolve("database").resolve("gamecraft-db.json");
        this.ioExecutor = executor;
        // Runs synchronously, so the maps are filled before any asynchronous call can reach them.
        load();
    }

    private void load() {
        // A missing file means starting with an empty database.
        if (!Files.isRegularFile(dbFile)) return;
        // A read or parse failure, including a RuntimeException from malformed JSON, fails the
        // constructor, so no save can overwrite a file that could not be read.
        try {
            DbSnapshot snap = GSON.fromJson(Files.readString(dbFile, StandardCharsets.UTF_8), SNAPSHOT_TYPE);
            // Gson yields null for empty input, so an empty file is treated like a missing one.
            if (snap == null) return;
            if (snap.profiles() != null) {
                for (PlayerProfile p : snap.profiles()) {
                    // If two profiles share a playerId, the later one in the file wins.
                    profiles.put(p.playerId(), p);
                }
            }
            if (snap.stats() != null) {
                for (PlayerGameStats s : snap.stats()) {
                    // The key is rebuilt from the stored fields, so it must match the format that
                    // writes use.
                    stats.put(statKey(s.playerId(), s.gameId()), s);
                }
            }
            if (snap.recentMatches() != null) {
                synchronized (history) {
                    history.addAll(snap.recentMatches());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void saveSync() {
        synchronized (writeLock) {
            // IO errors are dropped and the in-memory state stays authoritative; the next save
            // writes a full snapshot again.
            try {
                // Needed because neither the constructor nor load creates the database directory.
                Files.createDirectories(dbFile.getParent());
                List<MatchOutcome> recent;
                synchronized (history) {
                    // With 300 matches in history, from is 50, so the snapshot keeps entries 50 to
                    // 299, the newest 250.
                    int from = Math.max(0, history.size() - HISTORY_LIMIT);
                    // The copy is taken inside the lock so that serialization runs without
                    // blocking recordMatch.
                    recent = new ArrayList<>(history.subList(from, history.size()));
                }
                DbSnapshot snap = new DbSnapshot(2, new ArrayList<>(profiles.values()), new ArrayList<>(stats.values()), recent);
                // The temporary file sits beside the target, on the same filesystem, so the move
                // can be a rename.
                Path tmp = dbFile.resolveSibling(dbFile.getFileName() + ".tmp");
                Files.writeString(tmp, GSON.toJson(snap), StandardCharsets.UTF_8);
                try {
                    // An atomic replace means a reader never sees a half-written database. The
                    // fallback below replaces the file non-atomically when the filesystem refuses.
                    Files.move(tmp, dbFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(tmp, dbFile, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ignored) {
                // best-effort persistence
            }
        }
    }

    /**
     * Synchronous lookup that inserts a default profile (country "EARTH", not chosen, AUTO mode)
     * when none exists. It does not save, so the new profile reaches disk only with the next
     * saveSync. fallbackName matters only on creation.
     */
    public PlayerProfile getCachedProfile(UUID playerId, String fallbackName) {
        return profiles.computeIfAbsent(playerId, id -> new PlayerProfile(id,
                fallbackName == null ? "Player" : fallbackName,
                "EARTH",
                false,
                RenderMode.AUTO,
                System.currentTimeMillis()));
    }

    /**
     * Поиск записи по последнему известному нику (без запроса к Mojang).
     */
    public Optional<PlayerProfile> findPlayerByName(String playerName) {
        // Null or blank names find nothing. Matching is case-insensitive against the trimmed name,
        // and when several profiles share a name, which one is returned depends on map iteration
        // order.
        if (playerName == null || playerName.isBlank()) return Optional.empty();
        return profiles.values().stream()
                .filter(p -> p.playerName() != null && p.playerName().equalsIgnoreCase(playerName.trim()))
                .findFirst();
    }

    @Override
    public CompletionStage<PlayerProfile> loadOrCreateProfile(UUID playerId, String playerName) {
        return CompletableFuture.supplyAsync(() -> {
            String safeName = playerName == null || playerName.isBlank() ? "Player" : playerName;
            // compute is atomic per key, so concurrent calls for the same player cannot lose each
            // other's update.
            PlayerProfile updated = profiles.compute(playerId, (id, existing) -> {
                if (existing == null) {
                    return new PlayerProfile(id, safeName, "EARTH", false, RenderMode.AUTO, System.currentTimeMillis());
                }
                // A rename keeps country, chosen flag and render mode and refreshes updatedAt. An
                // identical name returns the same instance with its timestamp unchanged.
                if (!safeName.equals(existing.playerName())) {
                    return new PlayerProfile(
                            id,
                            safeName,
                            existing.countryCode(),
                            existing.countryChosen(),
                            existing.renderMode(),
                            System.currentTimeMillis()
                    );
                }
                return existing;
            });
            // Saves even when the profile did not change.
            saveSync();
            return updated;
        }, ioExecutor);
    }

    @Override
    public CompletionStage<Void> updateCountry(UUID playerId, String playerName, String countryCode) {
        String norm = CountryCatalog.normalize(countryCode);
        // Always marks the country as chosen. The name falls back from the given name, to the
        // existing name, to "Player".
        profiles.compute(playerId, (id, existing) -> new PlayerProfile(
                id,
                playerName == null || playerName.isBlank() ? existing != null ? existing.playerName() : "Player" : playerName,
                norm,
                true,
                existing != null ? existing.renderMode() : RenderMode.AUTO,
                System.currentTimeMillis()
        ));
        // computeIfPresent rewrites each of the player's game rows atomically so that every row
        // carries the new country code; only that field changes, and a concurrent recordMatch is
        // not undone.
        for (var e : stats.entrySet()) {
            if (e.getValue().playerId().equals(playerId)) {
                stats.computeIfPresent(e.getKey(), (k, s) -> new PlayerGameStats(s.playerId(), s.playerName(), norm, s.gameId(), s.wins(), s.losses(), s.draws(), s.gamesPlayed(), s.eloRating(), s.winStreak(), s.bestStreak(), s.lastPlayed()));
            }
        }
        // Both maps are already updated when this returns; only the file write is deferred.
        return CompletableFuture.runAsync(this::saveSync, ioExecutor);
    }

    @Override
    public CompletionStage<Void> updateRenderMode(UUID playerId, String playerName, RenderMode mode) {
        RenderMode safe = mode == null ? RenderMode.AUTO : mode;
        // Keeps the existing country and chosen flag. A new profile gets "EARTH" with the flag
        // false.
        profiles.compute(playerId, (id, existing) -> new PlayerProfile(
                id,
                playerName == null || playerName.isBlank() ? (existing != null ? existing.playerName() : "Player") : playerName,
                existing != null ? existing.countryCode() : "EARTH",
                existing != null && existing.countryChosen(),
                safe,
                System.currentTimeMillis()
        ));
        return CompletableFuture.runAsync(this::saveSync, ioExecutor);
    }

    @Override
    public CompletionStage<Void> recordMatch(MatchOutcome outcome) {
        return CompletableFuture.runAsync(() -> {
            // An empty or missing outcome records nothing, not even history, and skips the save.
            if (outcome == null || outcome.humanPlayers() == null || outcome.humanPlayers().isEmpty()) return;
            String game = outcome.gameId().toLowerCase(Locale.ROOT);
            // A finishedAt of zero or below is replaced by the current time.
            long now = outcome.finishedAt() > 0 ? outcome.finishedAt() : System.currentTimeMillis();

            // Empty unless the match moves ratings; each row then keeps its previous rating at the
            // getOrDefault further down. Players with no row for this game start at 1000.
            Map<UUID, Integer> nextElos = ProfileStatsStore.nextElos(outcome, pid -> {
                PlayerGameStats cur = stats.get(statKey(pid, game));
                return cur != null ? cur.eloRating() : 1000;
            });
            for (UUID pid : outcome.humanPlayers()) {
                PlayerProfile prof = profiles.get(pid);
                // Name and country are copied from the profile at record time, with "Player" and
                // "EARTH" when there is no profile.
                String name = prof != null ? prof.playerName() : "Player";
                String cc = prof != null ? prof.countryCode() : "EARTH";
                boolean won = pid.equals(outcome.winnerId());
                // A draw needs both a null winnerId and a blank winnerName. A null winnerId with a
                // non-blank winnerName therefore counts as a loss for every human.
                boolean draw = outcome.winnerId() == null && (outcome.winnerName() == null || outcome.winnerName().isBlank());

                stats.compute(statKey(pid, game), (k, prev) -> {
                    int wins = (prev != null ? prev.wins() : 0) + (won ? 1 : 0);
                    int draws = (prev != null ? prev.draws() : 0) + (draw ? 1 : 0);
                    int losses = (prev != null ? prev.losses() : 0) + (!won && !draw ? 1 : 0);
                    int played = (prev != null ? prev.gamesPlayed() : 0) + 1;
                    // Any draw or loss resets the current streak to 0.
                    int streak = won ? ((prev != null ? prev.winStreak() : 0) + 1) : 0;
                    int best = Math.max(prev != null ? prev.bestStreak() : 0, streak);
                    int elo = nextElos.getOrDefault(pid, prev != null ? prev.eloRating() : 1000);
                    return new PlayerGameStats(pid, name, cc, game, wins, losses, draws, played, elo, streak, best, now);
                });
            }
            synchronized (history) {
                // The whole outcome is appended; a repeated outcome is not detected and is counted
                // twice.
                history.add(outcome);
                if (history.size() > HISTORY_LIMIT) history.subList(0, history.size() - HISTORY_LIMIT).clear();
            }
            saveSync();
        }, ioExecutor);
    }

    @Override
    public CompletionStage<Optional<PlayerGameStats>> loadPlayerStats(UUID playerId, String gameId) {
        return CompletableFuture.supplyAsync(() -> {
            // "overall" matches in any case and is computed on the fly.
            if ("overall".equalsIgnoreCase(gameId)) {
                return aggregatePlayer(playerId);
            }
            // Lowercasing makes the lookup match the keys that recordMatch writes.
            return Optional.ofNullable(stats.get(statKey(playerId, gameId.toLowerCase(Locale.ROOT))));
        }, ioExecutor);
    }

    @Override
    public CompletionStage<List<PlayerGameStats>> loadAllPlayerStats(UUID playerId) {
        // Sorted by wins, most first; ties keep map iteration order.
        return CompletableFuture.supplyAsync(() -> stats.values().stream()
                .filter(s -> s.playerId().equals(playerId))
                .sorted(Comparator.comparingInt(PlayerGameStats::wins).reversed())
                .toList(), ioExecutor);
    }

    @Override
    public CompletionStage<List<PlayerGameStats>> loadLeaderboard(String gameId, LeaderboardSort sort, int limit, int offset) {
        return CompletableFuture.supplyAsync(() -> {
            List<PlayerGameStats> rows;
            // A null, blank or "overall" id builds one aggregated row per player.
            if (gameId == null || gameId.isBlank() || "overall".equalsIgnoreCase(gameId)) {
                Map<UUID, List<PlayerGameStats>> byPlayer = new HashMap<>();
                for (PlayerGameStats s : stats.values()) {
                    byPlayer.computeIfAbsent(s.playerId(), k -> new ArrayList<>()).add(s);
                }
                rows = new ArrayList<>();
                // byPlayer serves only to collect distinct players; aggregatePlayer rescans all
                // stats for each one.
                for (UUID pid : byPlayer.keySet()) {
                    aggregatePlayer(pid).ifPresent(rows::add);
                }
            } else {
                String g = gameId.toLowerCase(Locale.ROOT);
                rows = stats.values().stream()
                        .filter(s -> s.gameId().equals(g))
                        .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
            }

            Comparator<PlayerGameStats> byEloDesc = Comparator.comparingInt(PlayerGameStats::eloRating).reversed();
            Comparator<PlayerGameStats> byWinsDesc = Comparator.comparingInt(PlayerGameStats::wins).reversed();
            Comparator<PlayerGameStats> byWinRateDesc = Comparator.comparingDouble(PlayerGameStats::winRatePercent).reversed();
            Comparator<PlayerGameStats> byStreakDesc = Comparator.comparingInt(PlayerGameStats::bestStreak).reversed();
            // A null sort means ELO. Each order breaks ties by a second key.
            Comparator<PlayerGameStats> cmp = switch (sort == null ? LeaderboardSort.ELO : sort) {
                case WINS -> byWinsDesc.thenComparing(byEloDesc);
                case WINRATE -> byWinRateDesc.thenComparing(byWinsDesc);
                case STREAK -> byStreakDesc.thenComparing(byWinsDesc);
                default -> byEloDesc.thenComparing(byWinsDesc);
            };
            rows.sort(cmp);
            // With 25 rows, offset 20 and limit 10, the result holds rows 20 to 24. Offset 25
            // gives an empty list, and a limit of 0 or less is raised to 1.
            int safeOff = Math.max(0, offset);
            int safeLim = Math.max(1, limit);
            if (safeOff >= rows.size()) return List.of();
            // The sublist is copied, so the caller gets an unmodifiable list detached from rows.
            return List.copyOf(rows.subList(safeOff, Math.min(rows.size(), safeOff + safeLim)));
        }, ioExecutor);
    }

    private Optional<PlayerGameStats> aggregatePlayer(UUID playerId) {
        List<PlayerGameStats> list = stats.values().stream().filter(s -> s.playerId().equals(playerId)).toList();
        if (list.isEmpty()) return Optional.empty();
        PlayerProfile prof = profiles.get(playerId);
        int wins = 0, losses = 0, draws = 0, played = 0, bestStreak = 0, curStreak = 0;
        long last = 0L;
        double eloSum = 0.0;
        for (PlayerGameStats s : list) {
            wins += s.wins();
            losses += s.losses();
            draws += s.draws();
            played += s.gamesPlayed();
            bestStreak = Math.max(bestStreak, s.bestStreak());
            // curStreak is the largest current streak in any single game, not a streak across
            // games.
            curStreak = Math.max(curStreak, s.winStreak());
            last = Math.max(last, s.lastPlayed());
            eloSum += s.eloRating();
        }
        // Name and country come from the profile when there is one, otherwise from the first row
        // in stream order.
        String name = prof != null ? prof.playerName() : list.get(0).playerName();
        String cc = prof != null ? prof.countryCode() : list.get(0).countryCode();
        // ELO is the plain mean of the per-game ratings, so 1100 and 1300 give 1200 however many
        // games each has.
        return Optional.of(new PlayerGameStats(playerId, name, cc, "overall", wins, losses, draws, played,
                (int) Math.round(eloSum / list.size()), curStreak, bestStreak, last));
    }

    private static String statKey(UUID playerId, String gameId) {
        return playerId + ":" + gameId;
    }

    /**
     * This is the persisted shape; the component names become the JSON keys in the file.
     */
    private record DbSnapshot(
            int schemaVersion,
            List<PlayerProfile> profiles,
            List<PlayerGameStats> stats,
            List<MatchOutcome> recentMatches
    ) {
    }
}
