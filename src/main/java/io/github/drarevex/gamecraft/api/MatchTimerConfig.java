/*
 * Describes how a game session is timed, picks a timeout penalty that fits each game, and converts
 * a timer setting to and from a string-keyed property map and typed text specs. The compact
 * constructor is the single point where every instance is normalised: a null mode or behaviour is
 * replaced, fields the mode does not use are zeroed, and the fields it does use are clamped. All
 * factories, parseSpec and fromProperties build through it. Game ids drive which behaviours are
 * allowed, which default is chosen, the labels shown and the preset list. Ids are trimmed and
 * lower-cased first, and unknown ids fall into the default branches.
 */
package io.github.drarevex.gamecraft.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Match or turn timing rules.
 *
 * <p>Supports standard tabletop modes:</p>
 * <ul>
 *   <li><strong>Unlimited</strong> — classic friendly play, never expires.</li>
 *   <li><strong>Per-move / per-turn</strong> — countdown refreshes every move.</li>
 *   <li><strong>Player clock</strong> (chess clock) — initial time plus optional
 *       Fischer increment after each move (e.g. 5+3, 10+5).</li>
 *   <li><strong>Match limit</strong> — total thinking time for the whole session.</li>
 * </ul>
 */
public record MatchTimerConfig(
        Mode mode,
        int initialSeconds,
        int incrementSeconds,
        int moveSeconds,
        TimeoutBehavior timeoutBehavior
) {
    /**
     * Keys written by toProperties and read back by fromProperties, so changing one breaks stored
     * settings in both directions.
     */
    public static final String PROP_MODE = "timer-mode";
    public static final String PROP_INITIAL = "timer-initial";
    public static final String PROP_INCREMENT = "timer-increment";
    public static final String PROP_MOVE = "timer-move";
    public static final String PROP_TIMEOUT = "timer-timeout";

    /**
     * Bounds enforced silently by clamping in the constructor, and by exceptions in parseSpec's
     * "+" and minute/second forms.
     */
    public static final int MIN_MOVE_SECONDS = 5;
    public static final int MAX_MOVE_SECONDS = 3600;
    public static final int MIN_INITIAL_SECONDS = 10;
    public static final int MAX_INITIAL_SECONDS = 4 * 3600;
    public static final int MIN_INCREMENT_SECONDS = 0;
    public static final int MAX_INCREMENT_SECONDS = 300;

    /**
     * Matches "initial+increment" with an optional unit on each side. A missing unit on the
     * initial part means minutes, and on the increment part means seconds; the initial part may be
     * a decimal, such as "1.5+0".
     */
    private static final Pattern CLOCK_PLUS = Pattern.compile(
            "^(\\d+(?:\\.\\d+)?)([ms]?)\\+(\\d+)([ms]?)$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches minutes with optional trailing seconds, such as "5m", "1m30s" or "1m30".
     */
    private static final Pattern MIN_SEC = Pattern.compile(
            "^(\\d+)m(?:(\\d+)s?)?$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a bare or "s"-suffixed whole number of seconds.
     */
    private static final Pattern SEC_ONLY = Pattern.compile(
            "^(\\d+)s?$", Pattern.CASE_INSENSITIVE);

    public enum Mode {
        UNLIMITED("unlimited"),
        PER_MOVE("per-move"),
        PLAYER_CLOCK("player-clock"),
        MATCH_LIMIT("match-limit");

        private final String id;

        Mode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Null, blank or unrecognised text yields UNLIMITED, so a corrupt mode property turns
         * timing off instead of failing.
         */
        public static Mode parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return UNLIMITED;
            }
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "per-move", "move", "turn" -> PER_MOVE;
                case "player-clock", "clock", "fischer" -> PLAYER_CLOCK;
                case "match-limit", "match", "total" -> MATCH_LIMIT;
                default -> UNLIMITED;
            };
        }
    }

    public enum TimeoutBehavior {
        ELIMINATE("eliminate"),
        AUTO_MOVE("auto-move"),
        SKIP_TURN("skip-turn"),
        DRAW_CARD("draw-card");
        private final String id;
        TimeoutBehavior(String id) { this.id = id; }
        public String id() { return id; }
        /**
         * Returns null for blank or unknown text so that callers can fall back to a per-game
         * default through normalizeBehavior.
         */
        public static TimeoutBehavior parse(String raw) {
            if (raw == null || raw.isBlank()) return null;
            // Underscores are converted first, so enum-style names such as "AUTO_MOVE" and
            // "SKIP_TURN" match the hyphenated ids.
            return switch (raw.trim().toLowerCase(Locale.ROOT).replace('_', '-')) {
                case "eliminate", "out", "lose", "forfeit", "flag", "bankrupt" -> ELIMINATE;
                case "auto-move", "auto", "automove", "random", "play" -> AUTO_MOVE;
                case "skip-turn", "skip", "pass" -> SKIP_TURN;
                case "draw-card", "draw", "card", "penalty" -> DRAW_CARD;
                default -> null;
            };
        }
    }

    /**
     * Presets are paired with ids that parseSpec accepts back: "unlimited", "clock-I-N", "move-N"
     * and "match-N".
     */
    public record Preset(String id, String label, String shortLabel, MatchTimerConfig config) {}

    /**
     * Clamping means out-of-range values never throw here; for example, perMove(2, x) stores 5,
     * and playerClock(5, 400, x) stores 10 and 300.
     */
    public MatchTimerConfig {
        mode = mode == null ? Mode.UNLIMITED : mode;
        // ELIMINATE is the fallback when no behaviour is given, whatever the game;
        // normalizeBehavior is what applies the game-specific defaults.
        timeoutBehavior = timeoutBehavior == null ? TimeoutBehavior.ELIMINATE : timeoutBehavior;
        // Fields the mode ignores are forced to 0, so toProperties can leave out any value that is
        // 0.
        if (mode == Mode.UNLIMITED) {
            initialSeconds = 0;
            incrementSeconds = 0;
            moveSeconds = 0;
        } else if (mode == Mode.PER_MOVE) {
            initialSeconds = 0;
            incrementSeconds = 0;
            moveSeconds = clamp(moveSeconds, MIN_MOVE_SECONDS, MAX_MOVE_SECONDS);
        } else if (mode == Mode.PLAYER_CLOCK) {
            initialSeconds = clamp(initialSeconds, MIN_INITIAL_SECONDS, MAX_INITIAL_SECONDS);
            incrementSeconds = clamp(incrementSeconds, MIN_INCREMENT_SECONDS, MAX_INCREMENT_SECONDS);
            moveSeconds = 0;
        } else {
            initialSeconds = clamp(initialSeconds, MIN_INITIAL_SECONDS, MAX_INITIAL_SECONDS);
            incrementSeconds = 0;
            moveSeconds = 0;
        }
    }

    public static MatchTimerConfig unlimited() {
        return new MatchTimerConfig(Mode.UNLIMITED, 0, 0, 0, TimeoutBehavior.ELIMINATE);
    }

    public static MatchTimerConfig perMove(int seconds, TimeoutBehavior behavior) {
        return new MatchTimerConfig(Mode.PER_MOVE, 0, 0, seconds, behavior == null ? TimeoutBehavior.ELIMINATE : behavior);
    }

    public static MatchTimerConfig playerClock(int initialSeconds, int incrementSeconds, TimeoutBehavior behavior) {
        return new MatchTimerConfig(Mode.PLAYER_CLOCK, initialSeconds, incrementSeconds, 0, behavior == null ? TimeoutBehavior.ELIMINATE : behavior);
    }

    public static MatchTimerConfig matchLimit(int initialSeconds, TimeoutBehavior behavior) {
        return new MatchTimerConfig(Mode.MATCH_LIMIT, initialSeconds, 0, 0, behavior == null ? TimeoutBehavior.ELIMINATE : behavior);
    }

    public boolean isTimed() {
        return mode != Mode.UNLIMITED;
    }

    /**
     * Re-validates the requested behaviour against the game, while the durations stay as they are.
     * A behaviour the game does not allow becomes the game's default.
     */
    public MatchTimerConfig withTimeoutBehavior(String gameId, TimeoutBehavior requested) {
        return new MatchTimerConfig(mode, initialSeconds, incrementSeconds, moveSeconds, normalizeBehavior(gameId, requested));
    }

    /**
     * Writes only non-zero durations, so a per-move config yields just the mode, move and timeout
     * keys.
     */
    public Map<String, String> toProperties() {
        if (!isTimed()) {
            // An untimed config writes no keys at all, and fromProperties reads an empty map back
            // as unlimited.
            return Map.of();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put(PROP_MODE, mode.id());
        if (initialSeconds > 0) {
            map.put(PROP_INITIAL, Integer.toString(initialSeconds));
        }
        if (incrementSeconds > 0) {
            map.put(PROP_INCREMENT, Integer.toString(incrementSeconds));
        }
        if (moveSeconds > 0) {
            map.put(PROP_MOVE, Integer.toString(moveSeconds));
        }
        map.put(PROP_TIMEOUT, timeoutBehavior.id());
        // The returned map is unmodifiable, and its iteration order is not specified even though
        // it was built in insertion order.
        return Map.copyOf(map);
    }

    /**
     * Missing or unparsable numbers fall back to 30s per move or 300s initial time, and the
     * timeout behaviour is re-normalised for the given game. A round trip through toProperties
     * therefore keeps the durations but may change the behaviour if the game differs.
     */
    public static MatchTimerConfig fromProperties(Map<String, String> properties, String gameId) {
        if (properties == null || properties.isEmpty()) {
            return unlimited();
        }
        Mode mode = Mode.parse(properties.get(PROP_MODE));
        if (mode == Mode.UNLIMITED) {
            return unlimited();
        }
        int initial = parseInt(properties.get(PROP_INITIAL), 0);
        int increment = parseInt(properties.get(PROP_INCREMENT), 0);
        int move = parseInt(properties.get(PROP_MOVE), 0);
        TimeoutBehavior parsedBehavior = TimeoutBehavior.parse(properties.get(PROP_TIMEOUT));
        TimeoutBehavior behavior = normalizeBehavior(gameId, parsedBehavior);
        return switch (mode) {
            case PER_MOVE -> perMove(move > 0 ? move : 30, behavior);
            // A property of "2" for the initial time is accepted here and then raised to 10 by the
            // constructor's clamp.
            case PLAYER_CLOCK -> playerClock(initial > 0 ? initial : 300, Math.max(0, increment), behavior);
            case MATCH_LIMIT -> matchLimit(initial > 0 ? initial : 300, behavior);
            default -> unlimited();
        };
    }

    /**
     * Decides in parseSpec whether a whole-minute spec such as "5m" becomes a player clock.
     */
    public static boolean supportsPlayerClock(String gameId) {
        String id = normalizeGameId(gameId);
        return id.equals("chess") || id.equals("checkers");
    }

    /**
     * Decides in parseSpec whether a minute spec becomes a whole-session limit instead of a
     * per-move limit.
     */
    public static boolean supportsMatchLimit(String gameId) {
        String id = normalizeGameId(gameId);
        return id.equals("sudoku") || id.equals("solitaire");
    }

    /**
     * Used whenever a requested behaviour is missing or not allowed. Each listed default is also
     * the first entry of that game's list in supportedTimeoutBehaviors.
     */
    public static TimeoutBehavior defaultTimeoutBehavior(String gameId) {
        return switch (normalizeGameId(gameId)) {
            case "chess", "checkers" -> TimeoutBehavior.ELIMINATE;
            case "ludo", "monopoly" -> TimeoutBehavior.AUTO_MOVE;
            case "uno" -> TimeoutBehavior.DRAW_CARD;
            case "chinese-checkers" -> TimeoutBehavior.SKIP_TURN;
            case "sudoku" -> TimeoutBehavior.SKIP_TURN;
            default -> TimeoutBehavior.ELIMINATE;
        };
    }

    /**
     * Whitelist per game, and normalizeBehavior checks against it. Unknown or null game ids get
     * ELIMINATE, SKIP_TURN and AUTO_MOVE, so DRAW_CARD is never kept for them.
     */
    public static List<TimeoutBehavior> supportedTimeoutBehaviors(String gameId) {
        return switch (normalizeGameId(gameId)) {
            case "chess", "checkers" -> List.of(TimeoutBehavior.ELIMINATE, TimeoutBehavior.AUTO_MOVE);
            case "ludo" -> List.of(TimeoutBehavior.AUTO_MOVE, TimeoutBehavior.SKIP_TURN, TimeoutBehavior.ELIMINATE);
            case "uno" -> List.of(TimeoutBehavior.DRAW_CARD, TimeoutBehavior.ELIMINATE, TimeoutBehavior.AUTO_MOVE);
            case "chinese-checkers" -> List.of(TimeoutBehavior.SKIP_TURN, TimeoutBehavior.AUTO_MOVE, TimeoutBehavior.ELIMINATE);
            case "monopoly" -> List.of(TimeoutBehavior.AUTO_MOVE, TimeoutBehavior.SKIP_TURN, TimeoutBehavior.ELIMINATE);
            case "sudoku" -> List.of(TimeoutBehavior.SKIP_TURN, TimeoutBehavior.ELIMINATE);
            case "solitaire" -> List.of(TimeoutBehavior.ELIMINATE, TimeoutBehavior.DRAW_CARD);
            default -> List.of(TimeoutBehavior.ELIMINATE, TimeoutBehavior.SKIP_TURN, TimeoutBehavior.AUTO_MOVE);
        };
    }

    /**
     * Returns the requested behaviour only if the game allows it; otherwise it returns the game
     * default. For example, DRAW_CARD for an unknown game resolves to ELIMINATE.
     */
    public static TimeoutBehavior normalizeBehavior(String gameId, TimeoutBehavior requested) {
        List<TimeoutBehavior> allowed = supportedTimeoutBehaviors(gameId);
        if (requested != null && allowed.contains(requested)) {
            return requested;
        }
        return defaultTimeoutBehavior(gameId);
    }

    /**
     * Labels the behaviour that will actually apply, not the one passed in, so a disallowed
     * request shows the default's label.
     */
    public static String timeoutBehaviorLabel(String gameId, TimeoutBehavior behavior) {
        TimeoutBehavior resolved = normalizeBehavior(gameId, behavior);
        String id = normalizeGameId(gameId);
        return switch (resolved) {
            case ELIMINATE -> switch (id) {
                case "chess" -> "Flag / Lose on Time";
                case "checkers" -> "Lose on Time";
                case "monopoly" -> "Bankrupt / Out";
                case "solitaire" -> "Time's Up (End)";
                default -> "Player is Out";
            };
            case AUTO_MOVE -> switch (id) {
                case "ludo" -> "Auto-Roll / Move";
                case "monopoly" -> "Auto-Act & End Turn";
                case "chinese-checkers" -> "Auto-Move Marble";
                case "uno" -> "Auto-Play / Draw";
                default -> "Auto-Play Move";
            };
            case SKIP_TURN -> id.equals("monopoly") ? "Skip / End Turn" : "Skip Turn";
            case DRAW_CARD -> id.equals("solitaire") ? "Auto-Draw Stock" : "Draw Card & Skip";
        };
    }

    /**
     * Always begins with the unlimited preset and then adds a fixed list per game id, with unknown
     * ids getting three per-move choices.
     */
    public static List<Preset> presetsForGame(String gameId) {
        String id = normalizeGameId(gameId);
        // The same default behaviour is applied to every per-move and clock preset, while the
        // match-limit presets always use ELIMINATE.
        TimeoutBehavior def = defaultTimeoutBehavior(id);
        List<Preset> list = new ArrayList<>();
        list.add(new Preset("unlimited", "∞ Unlimited Time", "∞ Unlimited", unlimited()));
        switch (id) {
            case "chess" -> {
                list.add(new Preset("clock-60-0", "⚡ Bullet 1+0 (1m)", "1+0", playerClock(60, 0, def)));
                list.add(new Preset("clock-120-1", "⚡ Bullet 2+1 (2m +1s)", "2+1", playerClock(120, 1, def)));
                list.add(new Preset("clock-180-0", "🔥 Blitz 3+0 (3m)", "3+0", playerClock(180, 0, def)));
                list.add(new Preset("clock-180-2", "🔥 Blitz 3+2 (3m +2s)", "3+2", playerClock(180, 2, def)));
                list.add(new Preset("clock-300-0", "🔥 Blitz 5+0 (5m)", "5+0", playerClock(300, 0, def)));
                list.add(new Preset("clock-300-3", "🔥 Blitz 5+3 (5m +3s)", "5+3", playerClock(300, 3, def)));
                list.add(new Preset("clock-600-0", "⏱ Rapid 10+0 (10m)", "10+0", playerClock(600, 0, def)));
                list.add(new Preset("clock-600-5", "⏱ Rapid 10+5 (10m +5s)", "10+5", playerClock(600, 5, def)));
                list.add(new Preset("clock-900-10", "⏱ Rapid 15+10 (15m +10s)", "15+10", playerClock(900, 10, def)));
                list.add(new Preset("clock-1800-0", "🏛 Classical 30+0 (30m)", "30+0", playerClock(1800, 0, def)));
                list.add(new Preset("move-30", "⏳ 30s / Move", "30s/move", perMove(30, def)));
                list.add(new Preset("move-60", "⏳ 60s / Move", "60s/move", perMove(60, def)));
            }
            case "checkers" -> {
                list.add(new Preset("clock-180-2", "🔥 Blitz 3+2 (3m +2s)", "3+2", playerClock(180, 2, def)));
                list.add(new Preset("clock-300-3", "🔥 Blitz 5+3 (5m +3s)", "5+3", playerClock(300, 3, def)));
                list.add(new Preset("clock-600-5", "⏱ Rapid 10+5 (10m +5s)", "10+5", playerClock(600, 5, def)));
                list.add(new Preset("move-15", "⚡ Fast 15s / Move", "15s/move", perMove(15, def)));
                list.add(new Preset("move-30", "⏱ Classic 30s / Move", "30s/move", perMove(30, def)));
                list.add(new Preset("move-45", "⏳ Standard 45s / Move", "45s/move", perMove(45, def)));
                list.add(new Preset("move-60", "☕ Relaxed 60s / Move", "60s/move", perMove(60, def)));
            }
            case "uno", "ludo" -> {
                list.add(new Preset("move-15", "⚡ Blitz 15s / Turn", "15s/turn", perMove(15, def)));
                list.add(new Preset("move-20", "🔥 Fast 20s / Turn", "20s/turn", perMove(20, def)));
                list.add(new Preset("move-30", "⏱ Classic 30s / Turn", "30s/turn", perMove(30, def)));
                list.add(new Preset("move-45", "⏳ Relaxed 45s / Turn", "45s/turn", perMove(45, def)));
                list.add(new Preset("move-60", "☕ Casual 60s / Turn", "60s/turn", perMove(60, def)));
            }
            case "chinese-checkers", "monopoly" -> {
                list.add(new Preset("move-20", "⚡ Fast 20s / Turn", "20s/turn", perMove(20, def)));
                list.add(new Preset("move-30", "⏱ Classic 30s / Turn", "30s/turn", perMove(30, def)));
                list.add(new Preset("move-45", "⏳ Standard 45s / Turn", "45s/turn", perMove(45, def)));
                list.add(new Preset("move-60", "☕ Relaxed 60s / Turn", "60s/turn", perMove(60, def)));
                list.add(new Preset("move-90", "🏛 Strategic 90s / Turn", "90s/turn", perMove(90, def)));
            }
            case "sudoku" -> {
                list.add(new Preset("move-20", "⚡ Fast 20s / Move", "20s/move", perMove(20, def)));
                list.add(new Preset("move-30", "⏱ Classic 30s / Move", "30s/move", perMove(30, def)));
                list.add(new Preset("move-45", "⏳ Relaxed 45s / Move", "45s/move", perMove(45, def)));
                list.add(new Preset("move-60", "☕ Casual 60s / Move", "60s/move", perMove(60, def)));
                list.add(new Preset("match-300", "🔥 5m Puzzle Limit", "5m Limit", matchLimit(300, TimeoutBehavior.ELIMINATE)));
                list.add(new Preset("match-600", "⏱ 10m Puzzle Limit", "10m Limit", matchLimit(600, TimeoutBehavior.ELIMINATE)));
                list.add(new Preset("match-900", "⏳ 15m Puzzle Limit", "15m Limit", matchLimit(900, TimeoutBehavior.ELIMINATE)));
            }
            case "solitaire" -> {
                list.add(new Preset("match-180", "⚡ 3m Challenge", "3m Limit", matchLimit(180, TimeoutBehavior.ELIMINATE)));
                list.add(new Preset("match-300", "🔥 5m Challenge", "5m Limit", matchLimit(300, TimeoutBehavior.ELIMINATE)));
                list.add(new Preset("match-600", "⏱ 10m Challenge", "10m Limit", matchLimit(600, TimeoutBehavior.ELIMINATE)));
                list.add(new Preset("move-15", "⚡ 15s / Move", "15s/move", perMove(15, def)));
                list.add(new Preset("move-30", "⏱ 30s / Move", "30s/move", perMove(30, def)));
            }
            default -> {
                list.add(new Preset("move-15", "⚡ 15s / Move", "15s/move", perMove(15, def)));
                list.add(new Preset("move-30", "⏱ 30s / Move", "30s/move", perMove(30, def)));
                list.add(new Preset("move-60", "⏳ 60s / Move", "60s/move", perMove(60, def)));
            }
        }
        // Returns an unmodifiable copy so that callers cannot change the preset list.
        return List.copyOf(list);
    }

    /**
     * Parses timer specs. Accepted formats:
     * <ul>
     *   <li>{@code unlimited}</li>
     *   <li>{@code 5+3} or {@code 5m+3s} — player clock with Fischer increment</li>
     *   <li>{@code 10+5}, {@code 1+0}, {@code 30s+2} — player clock (seconds and/or minutes)</li>
     *   <li>{@code 5m} — player clock for clock games, match limit for puzzle games, otherwise per-move</li>
     *   <li>{@code 1m30s} — match limit for puzzle games, otherwise per-move</li>
     *   <li>{@code 30s} or {@code 45} — per-move limit</li>
     *   <li>{@code clock-300-3} — 300s with +3s increment</li>
     *   <li>{@code match-600} — 10 minute puzzle limit</li>
     * </ul>
     */
    public static MatchTimerConfig parseSpec(String gameId, String rawSpec, TimeoutBehavior requestedBehavior) {
        // The behaviour is resolved before any parsing, and match-limit results ignore it and use
        // ELIMINATE.
        TimeoutBehavior behavior = normalizeBehavior(gameId, requestedBehavior);
        if (rawSpec == null || rawSpec.isBlank()) {
            return unlimited();
        }
        // Inner spaces are removed, so "5 + 3" is read as "5+3".
        String s = rawSpec.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        // Checked before the numeric patterns, so "0" means unlimited and never reaches SEC_ONLY.
        if (s.equals("unlimited") || s.equals("off") || s.equals("none") || s.equals("0")
                || s.equals("inf") || s.equals("infinity")) {
            return unlimited();
        }
        if (s.startsWith("clock:") || s.startsWith("clock-")) {
            // Either separator works, for example "clock-300-3" gives ["clock", "300", "3"] and
            // "clock:300" gives two parts with an increment of 0.
            String[] parts = s.split("[:-]");
            if (parts.length >= 2 && parts.length <= 3) {
                int init = parsePositiveInt(parts[1], "initial seconds");
                int inc = parts.length == 3 ? parseNonNegativeInt(parts[2], "increment seconds") : 0;
                // Unlike the "+" form, an out-of-range value here is clamped by the constructor
                // rather than rejected, so "clock-5" gives 10s.
                return playerClock(init, inc, behavior);
            }
            throw new IllegalArgumentException("Invalid clock format. Try e.g. 5+3, 10+5, or clock-300-3.");
        }
        if (s.startsWith("move:") || s.startsWith("move-")) {
            // The offset of 5 skips "move:" or "move-", and the offset of 6 below skips "match:"
            // or "match-".
            int sec = parsePositiveInt(s.substring(5), "seconds per move");
            return perMove(sec, behavior);
        }
        if (s.startsWith("match:") || s.startsWith("match-")) {
            int sec = parsePositiveInt(s.substring(6), "match limit seconds");
            return matchLimit(sec, TimeoutBehavior.ELIMINATE);
        }
        Matcher plus = CLOCK_PLUS.matcher(s);
        if (plus.matches()) {
            // Worked example: "5+3" has no main unit, so it means minutes: 5 × 60 = 300s initial
            // with a 3s increment. "30s+2" gives 30s and 2s, and "1.5+0" gives 90s.
            double mainVal = Double.parseDouble(plus.group(1));
            String mainUnit = plus.group(2);
            int incVal = Integer.parseInt(plus.group(3));
            String incUnit = plus.group(4);
            int initSec = mainUnit.equals("s") ? (int) Math.round(mainVal) : (int) Math.round(mainVal * 60.0);
            int incSec = incUnit.equals("m") ? incVal * 60 : incVal;
            // Here the range is enforced with an exception instead of the constructor's silent
            // clamp.
            if (initSec < MIN_INITIAL_SECONDS || initSec > MAX_INITIAL_SECONDS) {
                throw new IllegalArgumentException("Clock time must be between 10s and 240m (4 hours).");
            }
            if (incSec < MIN_INCREMENT_SECONDS || incSec > MAX_INCREMENT_SECONDS) {
                throw new IllegalArgumentException("Increment must be between 0s and 300s.");
            }
            return playerClock(initSec, incSec, behavior);
        }
        Matcher minSec = MIN_SEC.matcher(s);
        if (minSec.matches()) {
            // Very long digit runs make parseInt throw NumberFormatException, which is itself an
            // IllegalArgumentException.
            int mins = Integer.parseInt(minSec.group(1));
            int secs = minSec.group(2) != null ? Integer.parseInt(minSec.group(2)) : 0;
            int totalSec = mins * 60 + secs;
            // For a clock game, only whole minutes of at least 1 become a player clock with no
            // increment. "5m" gives 300+0, while "1m30s" falls through to the per-move rule as
            // 90s.
            if (supportsPlayerClock(gameId) && secs == 0 && totalSec >= 60) {
                if (totalSec > MAX_INITIAL_SECONDS) {
                    throw new IllegalArgumentException("Clock time must be at most 240 minutes.");
                }
                return playerClock(totalSec, 0, behavior);
            }
            // For a puzzle game, any total of at least 60s becomes a session limit, so "1m30s"
            // gives a 90s limit.
            if (supportsMatchLimit(gameId) && totalSec >= 60) {
                if (totalSec > MAX_INITIAL_SECONDS) {
                    throw new IllegalArgumentException("Match limit must be at most 240 minutes.");
                }
                return matchLimit(totalSec, TimeoutBehavior.ELIMINATE);
            }
            // Totals under 60s, such as "0m30s", and all specs for other games end up here as
            // per-move limits.
            if (totalSec < MIN_MOVE_SECONDS || totalSec > MAX_MOVE_SECONDS) {
                throw new IllegalArgumentException("Time per move must be between 5s and 60m.");
            }
            return perMove(totalSec, behavior);
        }
        Matcher secOnly = SEC_ONLY.matcher(s);
        if (secOnly.matches()) {
            int secs = Integer.parseInt(secOnly.group(1));
            if (secs < MIN_MOVE_SECONDS || secs > MAX_MOVE_SECONDS) {
                throw new IllegalArgumentException("Time per move must be between 5s and 3600s.");
            }
            return perMove(secs, behavior);
        }
        // The message echoes the untrimmed original input rather than the normalised string.
        throw new IllegalArgumentException(
                "Invalid timer '" + rawSpec + "'. Examples: unlimited, 5+3, 3+2, 30s, 1m30s, 10m.");
    }

    /** Short rule label, e.g. {@code "3+2"}, {@code "30s/move"} or {@code "∞ Unlimited"}. */
    public String compactRuleLabel() {
        return switch (mode) {
            case UNLIMITED -> "∞ Unlimited";
            case PER_MOVE -> formatCompactDuration(moveSeconds) + "/move";
            case PLAYER_CLOCK -> {
                // Whole minutes print as a plain number and anything else as seconds, so 300s
                // initial with +3 gives "5+3" and 90s with +0 gives "90s+0".
                String base = initialSeconds % 60 == 0
                        ? Integer.toString(initialSeconds / 60)
                        : initialSeconds + "s";
                yield base + "+" + incrementSeconds;
            }
            case MATCH_LIMIT -> formatCompactDuration(initialSeconds) + " limit";
        };
    }

    public String summaryLabel(String gameId) {
        if (!isTimed()) {
            return "∞ Unlimited";
        }
        if (mode == Mode.MATCH_LIMIT) {
            // Match limits always show the ELIMINATE label, whatever behaviour is stored.
            return compactRuleLabel() + " • " + timeoutBehaviorLabel(gameId, TimeoutBehavior.ELIMINATE);
        }
        return compactRuleLabel() + " • " + timeoutBehaviorLabel(gameId, timeoutBehavior);
    }

    public static String formatClock(long remainingMs) {
        // Rounds up to whole seconds, so 1001 ms shows "0:02" and 1 ms shows "0:01"; negative
        // input shows "0:00". Hours appear only once the time reaches 3600s, as in "1:00:00".
        long totalSec = Math.max(0, (remainingMs + 999) / 1000);
        long hours = totalSec / 3600;
        long mins = (totalSec % 3600) / 60;
        long secs = totalSec % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, mins, secs);
        }
        return String.format(Locale.ROOT, "%d:%02d", mins, secs);
    }

    public static String formatCompactDuration(int seconds) {
        // Examples: 120 gives "2m", 90 gives "1m30s", and 45 gives "45s". Values under 60,
        // including 0, always use plain seconds.
        if (seconds % 60 == 0 && seconds >= 60) {
            return (seconds / 60) + "m";
        }
        if (seconds >= 60) {
            return (seconds / 60) + "m" + (seconds % 60) + "s";
        }
        return seconds + "s";
    }

    private static String normalizeGameId(String gameId) {
        // Null becomes the empty string, so every switch on the id takes its default branch
        // instead of throwing.
        return gameId == null ? "" : gameId.trim().toLowerCase(Locale.ROOT);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Lenient reader used for properties: null, blank or non-numeric text returns the fallback
     * instead of throwing.
     */
    private static int parseInt(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Strict reader used by parseSpec. Both the number-format failure and a zero or negative value
     * become IllegalArgumentException with a message naming the field.
     */
    private static int parsePositiveInt(String raw, String field) {
        try {
            int val = Integer.parseInt(raw.trim());
            if (val <= 0) {
                throw new IllegalArgumentException("Expected a positive number for " + field + ".");
            }
            return val;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Expected a number for " + field + ".");
        }
    }

    /**
     * Same as parsePositiveInt except that zero is allowed, which suits increments.
     */
    private static int parseNonNegativeInt(String raw, String field) {
        try {
            int val = Integer.parseInt(raw.trim());
            if (val < 0) {
                throw new IllegalArgumentException("Expected 0 or more for " + field + ".");
            }
            return val;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Expected a number for " + field + ".");
        }
    }

}
