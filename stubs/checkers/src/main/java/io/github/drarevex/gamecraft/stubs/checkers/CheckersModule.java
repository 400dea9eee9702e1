/*
 * Stand-in for the external game module jars: checkers (8x8 draughts) for two seats, seat 0 Red
 * (moves first, starts on ranks 1-3) and seat 1 Black, or one seat against the computer. Men move one
 * square diagonally forward, kings one square either way; captures are forced and a jump continues
 * while it can, ending when a man is crowned on the far rank. A side with no legal move loses.
 * Pieces stand on the squares the 2D board draws dark, a8 and h1 among them. Each turn is published
 * with a "status" option (board rows "8 | . b . b . b . b |", r/R red man/king, b/B black) and
 * "square:", "selected:", "destination:" and "draw-offer" ids under the action type "move"; a move is
 * "square:c3" then "destination:d4", one destination per hop of a jump.
 * The match clock comes from the session's timer properties and runs in ticks while a player is to
 * move: a fresh time per move, or per side for a player clock (plus its increment after each own
 * move) or a match limit. Time left goes to the match HUD; when it runs out the side to move loses,
 * or with the auto-move behaviour the computer's move is played for it.
 */
package io.github.drarevex.gamecraft.stubs.checkers;

import io.github.drarevex.gamecraft.api.GameAction;
import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameModuleContext;
import io.github.drarevex.gamecraft.api.GameModuleDescriptor;
import io.github.drarevex.gamecraft.api.GameSession;
import io.github.drarevex.gamecraft.api.MatchTimerConfig;
import io.github.drarevex.gamecraft.api.MenuOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.IntStream;

public final class CheckersModule implements GameModule {
    private static final String ACTION = "move";
    private static final List<String> DIFFICULTIES = List.of("easy", "medium", "hard");
    private static final String[] SIDE = {"Red", "Black"};
    private final Map<UUID, Match> matches = new ConcurrentHashMap<>();
    private volatile GameModuleContext context;

    @Override
    public GameModuleDescriptor descriptor() {
        return new GameModuleDescriptor("checkers", "Checkers", "1.0.0",
                "8x8 draughts: diagonal moves, forced captures, kings.", 1);
    }

    @Override public int minPlayers() { return 2; }
    @Override public int maxPlayers() { return 2; }
    @Override public boolean supportsComputer() { return true; }

    @Override
    public List<String> supportedDifficulties() {
        List<String> listed = context == null ? List.of() : context.configuration().getStringList("difficulties");
        return listed.isEmpty() ? DIFFICULTIES : listed;
    }

    @Override public void onLoad(GameModuleContext context) { this.context = context; }
    @Override public void onEnable() { }
    @Override public void onDisable() { matches.clear(); }

    @Override
    public void onSessionStart(GameSession session) {
        Match match = new Match(session);
        matches.put(session.sessionId(), match);
        synchronized (match) { match.startTurn(); }
    }

    @Override
    public void onPlayerAction(GameAction action) {
        String choice = action.data().get("choice");
        if (choice == null) return;
        for (Match match : matches.values()) {
            if (match.session.players().contains(action.playerId())) {
                synchronized (match) { match.handle(action.playerId(), choice); }
                return;
            }
        }
    }

    @Override
    public void onSessionEnd(GameSession session) {
        Match match = matches.remove(session.sessionId());
        if (match != null) synchronized (match) { match.over = true; }
    }

    /** One game: the board, who sits where (null = computer) and the move being entered. */
    private final class Match {
        final GameSession session;
        final UUID[] seat = new UUID[2];
        final char[] board = new char[64];
        final boolean[] drawOffered = new boolean[2];
        final MatchTimerConfig timer;
        /** Ticks left on each side's clock; per move, the side to move's ticks for this move. */
        final long[] left = new long[2];
        /** Moves made so far; a countdown started before the latest move stops. */
        int moves;
        int turn;
        boolean over;
        List<int[]> legal = List.of();
        /** Squares the current piece has visited this turn; empty until a piece is selected. */
        List<Integer> path = new ArrayList<>();

        Match(GameSession session) {
            this.session = session;
            timer = MatchTimerConfig.fromProperties(session.properties(), session.moduleId());
            Arrays.fill(left, 20L * timer.initialSeconds());
            for (UUID p : session.players()) {
                int s = session.seatOf(p);
                if (s < 0 || s > 1 || seat[s] != null) s = seat[0] == null ? 0 : 1;
                seat[s] = p;
            }
            for (int sq = 0; sq < 64; sq++) {
                int row = sq / 8;
                board[sq] = !dark(sq) ? '.' : row < 3 ? 'b' : row > 4 ? 'r' : '.';
            }
        }

        /** Starts the side-to-move's turn: ends the game if it has no move, lets the computer play. */
        void startTurn() {
            while (!over) {
                legal = moves(board, turn);
                path = new ArrayList<>();
                if (legal.isEmpty()) {
                    finish(1 - turn, SIDE[turn] + " has no legal move.");
                    return;
                }
                if (seat[turn] != null) {
                    if (timer.mode() == MatchTimerConfig.Mode.PER_MOVE) left[turn] = 20L * timer.moveSeconds();
                    if (timer.isTimed()) countdown(moves);
                    publish();
                    return;
                }
                autoMove();
            }
        }

        /** Runs the side to move's clock a tick at a time until a move is made or the game ends. */
        void countdown(int move) {
            context.services().scheduler().runAtLater(session.origin(), 1, () -> {
                synchronized (this) {
                    if (over || move != moves) return;
                    if (--left[turn] > 0) {
                        if (left[turn] % 20 == 0) hud();
                        countdown(move);
                    } else if (timer.timeoutBehavior() == MatchTimerConfig.TimeoutBehavior.AUTO_MOVE) {
                        session.broadcastMessage("<#FFD43B>" + name(turn) + " (" + SIDE[turn]
                                + ") ran out of time; the computer moves for them.</#FFD43B>");
                        autoMove();
                        startTurn();
                    } else {
                        finish(1 - turn, name(turn) + " (" + SIDE[turn] + ") ran out of time.");
                    }
                }
            });
        }

        /** Plays the computer's move for the side to move, finishing a jump already under way. */
        void autoMove() {
            int done = Math.max(0, path.size() - 1);
            List<int[]> rest = new ArrayList<>();
            for (int[] m : done > 0 ? following() : legal) rest.add(Arrays.copyOfRange(m, done, m.length));
            int[] tail = computerMove(board, turn, rest, session.difficulty());
            for (int i = 1; i < tail.length; i++) hop(board, tail[i - 1], tail[i]);
            endMove(IntStream.concat(path.stream().limit(done).mapToInt(Integer::intValue), Arrays.stream(tail)).toArray());
        }

        void handle(UUID player, String choice) {
            if (over) return;
            int side = seat[0] != null && seat[0].equals(player) ? 0 : 1;
            if ("draw-offer".equals(choice)) {
                offerDraw(side);
                return;
            }
            if (side != turn || !player.equals(seat[turn])) return;
            int at = square(choice.substring(choice.indexOf(':') + 1));
            if (at < 0) return;
            if (choice.startsWith("square:") && path.size() <= 1 && legal.stream().anyMatch(m -> m[0] == at)) {
                path = new ArrayList<>(List.of(at));
                publish();
            } else if (choice.startsWith("destination:") && next().contains(at)) {
                hop(board, path.get(path.size() - 1), at);
                path.add(at);
                List<int[]> rest = following();
                if (rest.stream().anyMatch(m -> m.length > path.size())) {
                    publish();
                    return;
                }
                endMove(path.stream().mapToInt(Integer::intValue).toArray());
                startTurn();
            }
        }

        void offerDraw(int side) {
            if (seat[1 - side] == null) {
                session.broadcastMessage("<#ADB5BD>The computer declines the draw.</#ADB5BD>");
            } else if (drawOffered[1 - side]) {
                session.broadcastMessage("<#FFD43B>Draw agreed.</#FFD43B>");
                over = true;
                session.end(null);
            } else if (!drawOffered[side]) {
                drawOffered[side] = true;
                session.broadcastMessage("<#FFD43B>" + name(side) + " (" + SIDE[side]
                        + ") offers a draw; offer a draw back to accept.</#FFD43B>");
                publish();
            }
        }

        /** Announces a finished move, drops the mover's opponent's pending draw offer, passes the turn. */
        void endMove(int[] move) {
            StringBuilder text = new StringBuilder(name(turn) + " (" + SIDE[turn] + "): ");
            for (int i = 0; i < move.length; i++) {
                if (i > 0) text.append(isJump(move[i - 1], move[i]) ? "x" : "-");
                text.append(cell(move[i]));
            }
            session.broadcastMessage("<#E9ECEF>" + text + "</#E9ECEF>");
            drawOffered[1 - turn] = false;
            if (timer.mode() == MatchTimerConfig.Mode.PLAYER_CLOCK) left[turn] += 20L * timer.incrementSeconds();
            moves++;
            turn = 1 - turn;
        }

        void finish(int winner, String reason) {
            over = true;
            session.broadcastMessage("<#FFD43B>" + reason + " " + SIDE[winner] + " wins.</#FFD43B>");
            if (seat[winner] != null) session.end(seat[winner]);
            else session.end(null, "Computer");
        }

        /** Legal moves that start with the squares entered so far. */
        List<int[]> following() {
            List<int[]> out = new ArrayList<>();
            for (int[] m : legal) {
                boolean match = m.length >= path.size();
                for (int i = 0; match && i < path.size(); i++) match = m[i] == path.get(i);
                if (match) out.add(m);
            }
            return out;
        }

        Set<Integer> next() {
            Set<Integer> out = new LinkedHashSet<>();
            if (path.isEmpty()) return out;
            for (int[] m : following()) if (m.length > path.size()) out.add(m[path.size()]);
            return out;
        }

        void publish() {
            UUID mover = seat[turn];
            List<MenuOption> options = new ArrayList<>();
            boolean jumping = path.size() > 1, capture = isJump(legal.get(0)[0], legal.get(0)[1]);
            String status = SIDE[turn] + " to move" + (capture ? " • capture required" : "")
                    + (drawOffered[0] || drawOffered[1] ? " • draw offered" : "");
            options.add(new MenuOption("status", status, boardLines()));
            if (!path.isEmpty()) {
                int from = path.get(path.size() - 1);
                options.add(new MenuOption("selected:" + cell(from), "Selected " + cell(from), List.of()));
                for (int to : next()) {
                    options.add(new MenuOption("destination:" + cell(to), (isJump(from, to)
                            ? "Jump " : "Move ") + cell(from) + " to " + cell(to), List.of()));
                }
            }
            if (!jumping) {
                Set<Integer> pieces = new LinkedHashSet<>();
                for (int[] m : legal) if (path.isEmpty() || m[0] != path.get(0)) pieces.add(m[0]);
                for (int sq : pieces) options.add(new MenuOption("square:" + cell(sq), "Select " + cell(sq), List.of()));
                if (seat[1 - turn] != null) {
                    options.add(new MenuOption("draw-offer", drawOffered[1 - turn] ? "Accept Draw" : "Offer Draw", List.of()));
                }
            }
            String title = jumping ? SIDE[turn] + ": keep jumping from " + cell(path.get(path.size() - 1))
                    : path.isEmpty() ? SIDE[turn] + " to move" : SIDE[turn] + ": " + cell(path.get(0)) + " selected";
            context.services().boards().publish(session, mover, title, options, ACTION);
            hud();
        }

        /** Turn banner and roster, with the time left as a share of the full time, urgent near the end. */
        void hud() {
            UUID mover = seat[turn];
            long full = 20L * (timer.mode() == MatchTimerConfig.Mode.PER_MOVE ? timer.moveSeconds() : timer.initialSeconds());
            session.updateMatchHud(mover, timer.isTimed() ? (float) left[turn] / full : 1f,
                    timer.isTimed() && left[turn] <= Math.min(200, full / 4),
                    viewer -> mover.equals(viewer) ? "<#51CF66><bold>Your move</bold></#51CF66> • " + SIDE[turn]
                            : "<#FFD43B>" + SIDE[turn] + " to move</#FFD43B>",
                    viewer -> List.of(rosterLine(0), rosterLine(1)));
        }

        List<String> boardLines() {
            List<String> lines = new ArrayList<>();
            for (int row = 0; row < 8; row++) {
                StringBuilder line = new StringBuilder().append(8 - row).append(" |");
                for (int col = 0; col < 8; col++) line.append(' ').append(board[row * 8 + col]);
                lines.add(line.append(" |").toString());
            }
            lines.add("    a b c d e f g h");
            lines.add(rosterLine(0).replaceAll("<[^>]*>", ""));
            lines.add(rosterLine(1).replaceAll("<[^>]*>", ""));
            return lines;
        }

        String rosterLine(int side) {
            int men = 0, kings = 0;
            for (char c : board) {
                if (Character.toLowerCase(c) == (side == 0 ? 'r' : 'b')) {
                    if (Character.isUpperCase(c)) kings++; else men++;
                }
            }
            return (side == 0 ? "<#FF6B6B>" : "<gray>") + SIDE[side] + (side == 0 ? "</#FF6B6B>" : "</gray>")
                    + " (" + name(side) + "): " + men + " men, " + kings + " kings";
        }

        String name(int side) { return session.playerName(seat[side]); }
    }

    /* ───────────── rules, on a board of 64 chars indexed row * 8 + col, row 0 = rank 8 ───────────── */

    static boolean dark(int sq) { return (sq / 8 + sq % 8) % 2 == 0; }

    static String cell(int sq) { return "" + (char) ('a' + sq % 8) + (8 - sq / 8); }

    static boolean isJump(int from, int to) { return Math.abs(to / 8 - from / 8) == 2; }

    static int square(String text) {
        if (text.length() != 2) return -1;
        int col = text.charAt(0) - 'a', rank = text.charAt(1) - '0';
        return col < 0 || col > 7 || rank < 1 || rank > 8 ? -1 : (8 - rank) * 8 + col;
    }

    static int side(char piece) { return piece == 'r' || piece == 'R' ? 0 : piece == 'b' || piece == 'B' ? 1 : -1; }

    /** Diagonal neighbour of sq in row/col direction, or -1 off the board. */
    static int step(int sq, int dr, int dc) {
        int r = sq / 8 + dr, c = sq % 8 + dc;
        return r < 0 || r > 7 || c < 0 || c > 7 ? -1 : r * 8 + c;
    }

    static int[] rowDirs(char piece) {
        return Character.isUpperCase(piece) ? new int[]{-1, 1} : piece == 'r' ? new int[]{-1} : new int[]{1};
    }

    /** Every legal full move of side as its visited squares; only captures when one exists. */
    static List<int[]> moves(char[] b, int side) {
        List<int[]> jumps = new ArrayList<>(), steps = new ArrayList<>();
        for (int sq = 0; sq < 64; sq++) {
            if (side(b[sq]) != side) continue;
            jumps(b, new int[]{sq}, jumps);
            for (int dr : rowDirs(b[sq])) {
                for (int dc = -1; dc <= 1; dc += 2) {
                    int to = step(sq, dr, dc);
                    if (to >= 0 && b[to] == '.') steps.add(new int[]{sq, to});
                }
            }
        }
        return jumps.isEmpty() ? steps : jumps;
    }

    /** Extends a jump path as far as it goes; a man crowned on landing stops there. */
    static void jumps(char[] b, int[] path, List<int[]> out) {
        int at = path[path.length - 1];
        char piece = b[at];
        boolean extended = false;
        for (int dr : rowDirs(piece)) {
            for (int dc = -1; dc <= 1; dc += 2) {
                int over = step(at, dr, dc), to = over < 0 ? -1 : step(over, dr, dc);
                if (to < 0 || b[to] != '.' || side(b[over]) != 1 - side(piece)) continue;
                extended = true;
                char[] nb = b.clone();
                hop(nb, at, to);
                int[] next = Arrays.copyOf(path, path.length + 1);
                next[path.length] = to;
                if (nb[to] != piece) out.add(next); else jumps(nb, next, out);
            }
        }
        if (!extended && path.length > 1) out.add(path);
    }

    /** Moves one step or jump, removes a jumped piece and crowns a man on the far rank. */
    static void hop(char[] b, int from, int to) {
        char piece = b[from];
        b[from] = '.';
        if (isJump(from, to)) b[(from + to) / 2] = '.';
        b[to] = (piece == 'r' && to / 8 == 0) || (piece == 'b' && to / 8 == 7) ? Character.toUpperCase(piece) : piece;
    }

    static char[] play(char[] b, int[] move) {
        char[] nb = b.clone();
        for (int i = 1; i < move.length; i++) hop(nb, move[i - 1], move[i]);
        return nb;
    }

    /** easy: any legal move; medium: most material after the move; others: four plies ahead. */
    static int[] computerMove(char[] b, int side, List<int[]> legal, String difficulty) {
        List<int[]> shuffled = new ArrayList<>(legal);
        Collections.shuffle(shuffled, ThreadLocalRandom.current());
        if ("easy".equalsIgnoreCase(difficulty)) return shuffled.get(0);
        int depth = "medium".equalsIgnoreCase(difficulty) ? 0 : 3;
        int[] best = shuffled.get(0);
        int bestScore = Integer.MIN_VALUE;
        for (int[] m : shuffled) {
            int score = -search(play(b, m), 1 - side, depth);
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    /** Negamax score for side to move: men 2, kings 3; no legal move loses. */
    static int search(char[] b, int side, int depth) {
        List<int[]> ms = moves(b, side);
        if (ms.isEmpty()) return -1000 - depth;
        if (depth == 0) {
            int score = 0;
            for (char c : b) if (side(c) >= 0) score += (side(c) == side ? 1 : -1) * (Character.isUpperCase(c) ? 3 : 2);
            return score;
        }
        int best = Integer.MIN_VALUE;
        for (int[] m : ms) best = Math.max(best, -search(play(b, m), 1 - side, depth - 1));
        return best;
    }
}
