/*
 * Keeps player profiles, per-game stats with ELO, match history and the modules' namespaced bytes
 * in a JDBC database: a SQLite file in the plugin folder by default, or a MariaDB server when
 * storage.type is "mariadb" (storage.mariadb.host/port/database/username/password). One
 * connection is used only by one storage thread, so every statement runs there in submission
 * order. Profiles are also cached in memory: getCachedProfile and the two profile updates touch the
 * cache on the caller's thread, as the mod store does, and the database write follows on the
 * storage thread. "overall" rows are never stored; they are aggregated in SQL when asked.
 */
package io.github.drarevex.gamecraft.paper.storage;

import io.github.drarevex.gamecraft.api.StorageService;
import io.github.drarevex.gamecraft.mod.flag.CountryCatalog;
import io.github.drarevex.gamecraft.mod.stats.ProfileStatsStore;
import io.github.drarevex.gamecraft.paper.GameCraftPlugin;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Logger;

/**
 * Answers both the profile/stats store and the namespaced byte store, and it owns a daemon storage
 * thread and one JDBC connection, which close releases.
 */
public final class JdbcStorageService implements ProfileStatsStore, StorageService, AutoCloseable {
    /**
     * Four CREATE TABLE IF NOT EXISTS statements that run() formats with one argument: the
     * collation clause on MariaDB and an empty string on SQLite. Only gc_storage uses the
     * placeholder, so the other three strings pass through unchanged. gc_matches declares no
     * primary key, so every insert adds a new row.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS gc_profiles (player_id VARCHAR(36) PRIMARY KEY, player_name VARCHAR(64),"
                    + " country_code VARCHAR(16), country_chosen INT, render_mode VARCHAR(16), updated_at BIGINT)",
            "CREATE TABLE IF NOT EXISTS gc_stats (player_id VARCHAR(36), game_id VARCHAR(64), player_name VARCHAR(64),"
                    + " country_code VARCHAR(16), wins INT, losses INT, draws INT, games_played INT, elo_rating INT,"
                    + " win_streak INT, best_streak INT, last_played BIGINT, PRIMARY KEY (player_id, game_id))",
            "CREATE TABLE IF NOT EXISTS gc_matches (match_id VARCHAR(36), game_id VARCHAR(64), pvp INT,"
                    + " winner_id VARCHAR(36), winner_name VARCHAR(64), players TEXT, participants TEXT,"
                    + " duration_seconds BIGINT, finished_at BIGINT)",
            // Keys compare case-sensitively, as map keys do; MariaDB needs a binary collation for that.
            "CREATE TABLE IF NOT EXISTS gc_storage (namespace VARCHAR(128)%1$s, storage_key VARCHAR(191)%1$s,"
                    + " data LONGBLOB, PRIMARY KEY (namespace, storage_key))"
    };
    /**
     * writeStats binds its values by position in exactly this column order, while query reads
     * columns by name, so a change to this list needs the same change to the array in writeStats.
     */
    private static final String STATS_COLUMNS = "player_id, player_name, country_code, game_id, wins, losses, draws,"
            + " games_played, elo_rating, win_streak, best_streak, last_played";
    /** One aggregated row per player; the name and country come from the profile when there is one. */
    private static final String OVERALL = "SELECT s.player_id, MAX(COALESCE(p.player_name, s.player_name)) player_name,"
            + " MAX(COALESCE(p.country_code, s.country_code)) country_code, 'overall' game_id, SUM(s.wins) wins,"
            + " SUM(s.losses) losses, SUM(s.draws) draws, SUM(s.games_played) games_played,"
            + " ROUND(AVG(s.elo_rating)) elo_rating, MAX(s.win_streak) win_streak, MAX(s.best_streak) best_streak,"
            + " MAX(s.last_played) last_played FROM gc_stats s LEFT JOIN gc_profiles p ON p.player_id = s.player_id";

    /**
     * Set once in the constructor; it picks the driver, the collation clause for the schema and
     * the label in failure logs.
     */
    private final boolean mariaDb;
    private final String url;
    /**
     * Left empty for SQLite but still passed to driver.connect.
     */
    private final Properties credentials = new Properties();
    private final Logger logger;
    /**
     * Every database statement and every close runs on this one thread, so tasks never overlap and
     * keep submission order. It is a daemon thread, so it does not keep the JVM alive if close has
     * not finished.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GameCraft-Storage");
        t.setDaemon(true);
        return t;
    });
    /**
     * Shared between caller threads and the storage thread; compute, putIfAbsent, replace and
     * remove(key, value) are each atomic per key here.
     */
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    /** Used only on the storage thread. */
    private Connection connection;

    /**
     * Only reads the configuration and builds the URL; no connection is opened until the first
     * run() call, so a bad host shows up later as a failed stage.
     */
    public JdbcStorageService(GameCraftPlugin plugin) {
        var config = plugin.getConfig();
        this.logger = plugin.getLogger();
        // The value is trimmed and compared ignoring case, so " MariaDB " selects MariaDB; any
        // other value, including a typo, falls back to SQLite.
        this.mariaDb = "mariadb".equalsIgnoreCase(config.getString("storage.type", "sqlite").trim());
        Path folder = plugin.getDataFolder().toPath();
        // Creates the plugin folder so the SQLite driver can create gamecraft.db inside it.
        plugin.getDataFolder().mkdirs();
        if (mariaDb) {
            url = "jdbc:mariadb://" + config.getString("storage.mariadb.host", "localhost") + ":"
                    + config.getInt("storage.mariadb.port", 3306) + "/"
                    + config.getString("storage.mariadb.database", "gamecraft");
            credentials.setProperty("user", config.getString("storage.mariadb.username", "gamecraft"));
            credentials.setProperty("password", config.getString("storage.mariadb.password", ""));
        } else {
            // An absolute path, so the file location does not depend on the server's working
            // directory.
            url = "jdbc:sqlite:" + folder.resolve("gamecraft.db").toAbsolutePath();
        }
    }

    public boolean isMariaDb() {
        return mariaDb;
    }

    /**
     * Synchronous cache lookup that answers a default profile (country "EARTH", not chosen, AUTO)
     * when none is cached, without caching it so a load still in flight can fill the cache; it
     * neither reads nor writes the database.
     */
    public PlayerProfile getCachedProfile(UUID playerId, String fallbackName) {
        PlayerProfile cached = profiles.get(playerId);
        // Only a null name becomes "Player"; a blank fallbackName is used as given.
        return cached != null ? cached : newProfile(playerId, fallbackName == null ? "Player" : fallbackName);
    }

    /** Runs after the player's queued loads and updates, and keeps a change made since. */
    public void evictProfile(UUID playerId) {
        // Captures the instance cached at call time. The queued remove drops only that same
        // instance, so any other instance put there later stays. If nothing was cached at the
        // call, the remove matches nothing.
        PlayerProfile cached = profiles.get(playerId);
        io.execute(() -> profiles.remove(playerId, cached));
    }

    /** Case-insensitive match on the trimmed last known name; blank finds nothing. */
    public CompletionStage<Optional<PlayerProfile>> findPlayerByName(String playerName) {
        // Answered at once without queuing anything on the storage thread.
        if (playerName == null || playerName.isBlank()) return CompletableFuture.completedFuture(Optional.empty());
        return run(c -> {
            // No ORDER BY, so when several stored profiles share a name ignoring case, the row
            // returned is whichever the database yields first.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT * FROM gc_profiles WHERE LOWER(player_name) = LOWER(?) LIMIT 1")) {
                ps.setString(1, playerName.trim());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(profile(rs)) : Optional.empty();
                }
            }
        });
    }

    @Override
    public CompletionStage<PlayerProfile> loadOrCreateProfile(UUID playerId, String playerName) {
        // A null or blank name becomes "Player", both for a new profile and for the rename check
        // below.
        String safeName = playerName == null || playerName.isBlank() ? "Player" : playerName;
        return run(c -> {
            // Reads the stored row, not the cache. For example, no row gives a default profile,
            // the same name returns the stored profile untouched, and a new name gives a renamed
            // copy.
            PlayerProfile existing = readProfile(c, playerId);
            // A rename keeps country, chosen flag and render mode and refreshes updatedAt.
            PlayerProfile p = existing == null ? newProfile(playerId, safeName)
                    : safeName.equals(existing.playerName()) ? existing
                    : new PlayerProfile(playerId, safeName, existing.countryCode(), existing.countryChosen(),
                    existing.renderMode(), System.currentTimeMillis());
            // A reference comparison: only a new or renamed profile is written, so an unchanged
            // profile costs no write.
            if (p != existing) writeProfile(c, p);
            // A change made while this was loading stays; its own write follows on this thread.
            profiles.putIfAbsent(playerId, p);
            // Returns the loaded profile even when putIfAbsent kept a different cached instance,
            // so the caller can get a value older than the cache.
            return p;
        });
    }

    @Override
    public CompletionStage<Void> updateCountry(UUID playerId, String playerName, String countryCode) {
        // Normalised once, so the profile and every stats row of the player receive the same code.
        String norm = CountryCatalog.normalize(countryCode);
        // Always marks the country as chosen; every stats row of the player takes the new code.
        return updateProfile(playerId, (id, existing) -> new PlayerProfile(id,
                nameOr(playerName, existing), norm, true,
                existing != null ? existing.renderMode() : RenderMode.AUTO,
                System.currentTimeMillis()), "UPDATE gc_stats SET country_code = ? WHERE player_id = ?", norm);
    }

    @Override
    public CompletionStage<Void> updateRenderMode(UUID playerId, String playerName, RenderMode mode) {
        // A null mode becomes AUTO.
        RenderMode safe = mode == null ? RenderMode.AUTO : mode;
        // Keeps the country and chosen flag, defaulting to "EARTH" and not chosen. No stats SQL is
        // passed, so the stats value is never bound.
        return updateProfile(playerId, (id, existing) -> new PlayerProfile(id,
                nameOr(playerName, existing),
                existing != null ? existing.countryCode() : "EARTH",
                existing != null && existing.countryChosen(),
                safe, System.currentTimeMillis()), null, null);
    }

    /**
     * Applies the change to the cache at once, then again on the storage thread to the stored row,
     * so fields the caller's cache did not hold yet are kept.
     */
    private CompletionStage<Void> updateProfile(UUID playerId, BiFunction<UUID, PlayerProfile, PlayerProfile> change,
                                                String statsSql, String statsValue) {
        // compute passes null when the player is not cached, so the defaults in the change apply.
        // For example, updateRenderMode on an uncached player caches "EARTH", not chosen, with the
        // new mode. If the storage step later fails, this cached value stays and the returned
        // stage fails.
        PlayerProfile mine = profiles.compute(playerId, change);
        return run(c -> {
            // Each apply calls currentTimeMillis, so next is normally a different instance from
            // mine. The replace below then swaps the stored version into the cache.
            PlayerProfile next = change.apply(playerId, readProfile(c, playerId));
            writeProfile(c, next);
            // Only while the cache still holds this change: a newer one must not go back to it.
            profiles.replace(playerId, mine, next);
            // Parameter 1 is the value and parameter 2 the player id, so statsSql must have the
            // value placeholder before the id placeholder.
            if (statsSql != null) {
                try (PreparedStatement ps = c.prepareStatement(statsSql)) {
                    ps.setString(1, statsValue);
                    ps.setString(2, playerId.toString());
                    ps.executeUpdate();
                }
            }
            return null;
        });
    }

    @Override
    public CompletionStage<Void> recordMatch(MatchOutcome outcome) {
        return run(c -> {
            // The check runs inside the task, so an empty or null outcome still completes normally
            // but writes nothing.
            if (outcome == null || outcome.humanPlayers() == null || outcome.humanPlayers().isEmpty()) return null;
            // Game ids are stored lowercased; a null gameId throws inside the task, which run()
            // logs and turns into a failed stage.
            String game = outcome.gameId().toLowerCase(Locale.ROOT);
            // A finishedAt of zero or less is replaced by now. The same value goes into every
            // last_played and into finished_at.
            long now = outcome.finishedAt() > 0 ? outcome.finishedAt() : System.currentTimeMillis();
            // All prior rows are read before any row is written, so the rating lookup sees every
            // player's pre-match Elo.
            Map<UUID, PlayerGameStats> current = new HashMap<>();
            for (UUID pid : outcome.humanPlayers()) {
                readStats(c, pid, game).ifPresent(s -> current.put(pid, s));
            }
            // The lookup given to nextElos answers 1000 for a player with no stats row in this
            // game.
            Map<UUID, Integer> nextElos = ProfileStatsStore.nextElos(outcome,
                    pid -> current.containsKey(pid) ? current.get(pid).eloRating() : 1000);
            // A draw only when there is neither a winner id nor a non-blank winner name. For
            // example, winnerId null with winnerName "Bot" is not a draw, and no human id matches,
            // so every human gains a loss.
            boolean draw = outcome.winnerId() == null && (outcome.winnerName() == null || outcome.winnerName().isBlank());
            for (UUID pid : outcome.humanPlayers()) {
                // Name and country come from the cache first, then the stored profile, and
                // otherwise "Player" and "EARTH".
                PlayerProfile prof = profiles.get(pid);
                if (prof == null) prof = readProfile(c, pid);
                PlayerGameStats prev = current.get(pid);
                boolean won = pid.equals(outcome.winnerId());
                // A win extends the streak and a loss or a draw resets it to 0. For example, a
                // prior streak of 2 and a win give 3, and bestStreak becomes max(old best, 3).
                int streak = won ? (prev != null ? prev.winStreak() : 0) + 1 : 0;
                // A player missing from nextElos keeps their prior rating, or 1000 when they have
                // no row.
                writeStats(c, new PlayerGameStats(pid,
                        prof != null ? prof.playerName() : "Player",
                        prof != null ? prof.countryCode() : "EARTH",
                        game,
                        (prev != null ? prev.wins() : 0) + (won ? 1 : 0),
                        (prev != null ? prev.losses() : 0) + (!won && !draw ? 1 : 0),
                        (prev != null ? prev.draws() : 0) + (draw ? 1 : 0),
                        (prev != null ? prev.gamesPlayed() : 0) + 1,
                        nextElos.getOrDefault(pid, prev != null ? prev.eloRating() : 1000),
                        streak,
                        Math.max(prev != null ? prev.bestStreak() : 0, streak),
                        now));
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO gc_matches (match_id, game_id, pvp, winner_id,"
                    + " winner_name, players, participants, duration_seconds, finished_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, outcome.matchId() == null ? null : outcome.matchId().toString());
                ps.setString(2, game);
                ps.setInt(3, outcome.pvp() ? 1 : 0);
                ps.setString(4, outcome.winnerId() == null ? null : outcome.winnerId().toString());
                ps.setString(5, outcome.winnerName());
                // players holds the human ids joined by commas; participants holds the given names
                // joined by commas, or an empty string when there are none.
                ps.setString(6, String.join(",", outcome.humanPlayers().stream().map(UUID::toString).toList()));
                ps.setString(7, outcome.participantNames() == null ? "" : String.join(",", outcome.participantNames()));
                ps.setLong(8, outcome.durationSeconds());
                ps.setLong(9, now);
                ps.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public CompletionStage<Optional<PlayerGameStats>> loadPlayerStats(UUID playerId, String gameId) {
        // "overall" is matched ignoring case and aggregated by OVERALL; other ids are lowercased
        // to match how recordMatch stores them. OVERALL sums counts, takes the maximum streaks and
        // last_played, and rounds the mean Elo, so 1200 in chess and 1000 in uno give 1100. A null
        // gameId fails the stage.
        return run(c -> "overall".equalsIgnoreCase(gameId)
                ? query(c, OVERALL + " WHERE s.player_id = ? GROUP BY s.player_id", playerId.toString()).stream().findFirst()
                : readStats(c, playerId, gameId.toLowerCase(Locale.ROOT)));
    }

    @Override
    public CompletionStage<List<PlayerGameStats>> loadAllPlayerStats(UUID playerId) {
        // Only stored per-game rows; no aggregated "overall" row is included.
        return run(c -> query(c, "SELECT " + STATS_COLUMNS + " FROM gc_stats WHERE player_id = ? ORDER BY wins DESC",
                playerId.toString()));
    }

    @Override
    public CompletionStage<List<PlayerGameStats>> loadLeaderboard(String gameId, LeaderboardSort sort, int limit, int offset) {
        // A null, blank or "overall" id ranks the aggregated rows; any other id ranks one game's
        // rows.
        boolean overall = gameId == null || gameId.isBlank() || "overall".equalsIgnoreCase(gameId);
        String rows = overall ? OVERALL + " GROUP BY s.player_id"
                : "SELECT " + STATS_COLUMNS + " FROM gc_stats WHERE game_id = ?";
        // A null sort becomes ELO, and the default branch covers ELO and any other value.
        String order = switch (sort == null ? LeaderboardSort.ELO : sort) {
            case WINS -> "wins DESC, elo_rating DESC";
            // Multiplying by 100.0 forces decimal division, so 3 wins in 4 games rank as 75.0.
            // Zero games rank as 0 instead of dividing by zero.
            case WINRATE -> "CASE WHEN games_played > 0 THEN wins * 100.0 / games_played ELSE 0 END DESC, wins DESC";
            case STREAK -> "best_streak DESC, wins DESC";
            default -> "elo_rating DESC, wins DESC";
        };
        // Wrapping either query as derived table t lets one ORDER BY refer to the aggregated
        // aliases and the plain columns alike.
        String sql = "SELECT * FROM (" + rows + ") t ORDER BY " + order + " LIMIT ? OFFSET ?";
        // A limit below 1 becomes 1 and a negative offset becomes 0, so limit 0 still returns up
        // to one row.
        int safeLim = Math.max(1, limit);
        int safeOff = Math.max(0, offset);
        // Arguments follow placeholder order: the game id only in the per-game query, then limit,
        // then offset.
        return run(c -> overall ? query(c, sql, safeLim, safeOff)
                : query(c, sql, gameId.toLowerCase(Locale.ROOT), safeLim, safeOff));
    }

    @Override
    public CompletionStage<Optional<byte[]>> get(String namespace, String key) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT data FROM gc_storage WHERE namespace = ? AND storage_key = ?")) {
                // A null or blank namespace maps to "default", as in put, so both methods address
                // the same rows.
                ps.setString(1, ns(namespace));
                ps.setString(2, key);
                try (ResultSet rs = ps.executeQuery()) {
                    // A row whose data column is null reads as absent, the same as no row.
                    return rs.next() ? Optional.ofNullable(rs.getBytes(1)) : Optional.empty();
                }
            }
        });
    }

    /** A null value deletes the key, which is how remove works. */
    @Override
    public CompletionStage<Void> put(String namespace, String key, byte[] value) {
        return run(c -> {
            // Both SQLite and MariaDB accept REPLACE INTO. It replaces the row with the same
            // (namespace, storage_key) primary key. Deleting a missing key changes nothing and
            // raises no error.
            try (PreparedStatement ps = c.prepareStatement(value == null
                    ? "DELETE FROM gc_storage WHERE namespace = ? AND storage_key = ?"
                    : "REPLACE INTO gc_storage (namespace, storage_key, data) VALUES (?, ?, ?)")) {
                ps.setString(1, ns(namespace));
                ps.setString(2, key);
                // Only the REPLACE statement has a third placeholder.
                if (value != null) ps.setBytes(3, value);
                ps.executeUpdate();
            }
            return null;
        });
    }

    @Override
    public CompletionStage<Void> remove(String namespace, String key) {
        return put(namespace, key, null);
    }

    /** Lets queued writes finish, then closes the connection. */
    @Override
    public void close() {
        // Queued behind every pending task, so those run first, and the connection is closed on
        // the only thread that touches it.
        io.execute(() -> {
            try {
                if (connection != null) connection.close();
            } catch (SQLException e) {
                logger.warning("Closing the GameCraft database failed: " + e.getMessage());
            }
        });
        // After shutdown the executor refuses new tasks, so a later call to run() throws
        // RejectedExecutionException from supplyAsync instead of returning a stage.
        io.shutdown();
        try {
            // Waits at most 10 seconds; if the queue takes longer, close returns while the daemon
            // thread carries on.
            io.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Like a function, but it may throw checked exceptions, so task lambdas can call JDBC
     * directly.
     */
    private interface Task<T> {
        T run(Connection c) throws Exception;
    }

    /** Runs the task on the storage thread; a failure is logged and fails the stage. */
    private <T> CompletionStage<T> run(Task<T> task) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Connects when there is no connection yet or when isValid fails within 2 seconds.
                // Because of IF NOT EXISTS, rerunning the schema leaves existing tables and data
                // untouched.
                if (connection == null || !connection.isValid(2)) {
                    // The drivers are created directly and not looked up through DriverManager.
                    Driver driver = mariaDb ? new org.mariadb.jdbc.Driver() : new org.sqlite.JDBC();
                    connection = driver.connect(url, credentials);
                    // Each (re)connect makes sure the tables exist.
                    try (Statement st = connection.createStatement()) {
                        for (String sql : SCHEMA) {
                            st.executeUpdate(sql.formatted(mariaDb ? " CHARACTER SET utf8mb4 COLLATE utf8mb4_bin" : ""));
                        }
                    }
                }
                return task.run(connection);
            } catch (Exception e) {
                logger.warning("GameCraft storage (" + (mariaDb ? "MariaDB" : "SQLite") + ") failed: " + e.getMessage());
                // Only the message is logged; the wrapped cause reaches whatever depends on the
                // stage.
                throw new CompletionException(e);
            }
        }, io);
    }

    /**
     * The defaults a player has before any change: country "EARTH", not chosen, AUTO.
     */
    private static PlayerProfile newProfile(UUID id, String name) {
        return new PlayerProfile(id, name, "EARTH", false, RenderMode.AUTO, System.currentTimeMillis());
    }

    /**
     * A blank or null name keeps the existing name, and without a profile it becomes "Player".
     */
    private static String nameOr(String playerName, PlayerProfile existing) {
        if (playerName != null && !playerName.isBlank()) return playerName;
        return existing != null ? existing.playerName() : "Player";
    }

    private static String ns(String namespace) {
        return namespace == null || namespace.isBlank() ? "default" : namespace;
    }

    private static PlayerProfile readProfile(Connection c, UUID playerId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM gc_profiles WHERE player_id = ?")) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? profile(rs) : null;
            }
        }
    }

    /**
     * RenderMode.valueOf throws on a stored name it does not know, which fails the whole task.
     */
    private static PlayerProfile profile(ResultSet rs) throws SQLException {
        return new PlayerProfile(UUID.fromString(rs.getString("player_id")), rs.getString("player_name"),
                rs.getString("country_code"), rs.getInt("country_chosen") != 0,
                RenderMode.valueOf(rs.getString("render_mode")), rs.getLong("updated_at"));
    }

    /**
     * REPLACE rewrites the whole row, so every field of p must be complete.
     */
    private static void writeProfile(Connection c, PlayerProfile p) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("REPLACE INTO gc_profiles (player_id, player_name,"
                + " country_code, country_chosen, render_mode, updated_at) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, p.playerId().toString());
            ps.setString(2, p.playerName());
            ps.setString(3, p.countryCode());
            ps.setInt(4, p.countryChosen() ? 1 : 0);
            ps.setString(5, p.renderMode().name());
            ps.setLong(6, p.updatedAt());
            ps.executeUpdate();
        }
    }

    /**
     * The caller must pass the game id already lowercased.
     */
    private static Optional<PlayerGameStats> readStats(Connection c, UUID playerId, String game) throws SQLException {
        return query(c, "SELECT " + STATS_COLUMNS + " FROM gc_stats WHERE player_id = ? AND game_id = ?",
                playerId.toString(), game).stream().findFirst();
    }

    private static void writeStats(Connection c, PlayerGameStats s) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("REPLACE INTO gc_stats (" + STATS_COLUMNS + ")"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            Object[] values = {s.playerId().toString(), s.playerName(), s.countryCode(), s.gameId(), s.wins(),
                    s.losses(), s.draws(), s.gamesPlayed(), s.eloRating(), s.winStreak(), s.bestStreak(), s.lastPlayed()};
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    /**
     * Rows are mapped by column name, so any SQL passed here must expose all twelve stats columns,
     * as OVERALL does through its aliases. Parameters are bound in the order given.
     */
    private static List<PlayerGameStats> query(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            List<PlayerGameStats> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new PlayerGameStats(UUID.fromString(rs.getString("player_id")), rs.getString("player_name"),
                            rs.getString("country_code"), rs.getString("game_id"), rs.getInt("wins"),
                            rs.getInt("losses"), rs.getInt("draws"), rs.getInt("games_played"),
                            rs.getInt("elo_rating"), rs.getInt("win_streak"), rs.getInt("best_streak"),
                            rs.getLong("last_played")));
                }
            }
            return out;
        }
    }
}
