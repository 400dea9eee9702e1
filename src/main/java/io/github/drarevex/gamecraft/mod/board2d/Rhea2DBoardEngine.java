/*
 * Builds a clickable 2D board page from a game's menu options. `render` lowercases the game id and
 * hands off to one builder per game. Each builder reads the "status" or "board" option's
 * description lines with regexes to rebuild the position, walks a fixed grid of cells, and emits
 * sprite spans. A span gets a command from `choiceCmd` only when a matching option id is offered,
 * so option-id prefixes such as square:, destination:, token: or play: both mark a cell clickable
 * and become the choice sent back. Every builder finishes with `addStandardButtons` and
 * `buildHeader`. The class keeps no mutable state, only precompiled patterns and a precomputed
 * Ludo track.
 */
package io.github.drarevex.gamecraft.mod.board2d;

import io.github.drarevex.gamecraft.api.MenuOption;
import io.github.drarevex.gamecraft.mod.ModDialogSpec;
import io.github.drarevex.gamecraft.mod.text.MiniMessageParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts game option lists into a {@link Board2DPage} made of layered glyph sprites
 * with clickable cells matching the active game state.
 */
public final class Rhea2DBoardEngine {

    /**
     * Captures the first run of non-pipe text between two pipes, e.g. "8 | r n b q k b n r |"
     * yields " r n b q k b n r ". Both `parse8x8` and `orientChessBoardLines` strip whitespace
     * from the group and accept the line only when exactly eight cells remain.
     */
    private static final Pattern BOARD_ROW = Pattern.compile("\\|([^|]+)\\|");
    /**
     * Case-insensitive square name a1–h8, used by the checkers builder to take the last square
     * mentioned in a move title.
     */
    private static final Pattern SQUARE = Pattern.compile("(?i)([a-h][1-8])");
    /**
     * Axial hole coordinate "q,r" with optional minus signs, e.g. "-3,5"; `find` is looped so one
     * seat line can list many marbles.
     */
    private static final Pattern HEX = Pattern.compile("(-?\\d+),(-?\\d+)");
    /**
     * Accepts either a "Dice:" or a "Last:" label followed by one digit 1–6, so the captured value
     * always parses and stays within die range.
     */
    private static final Pattern LUDO_DICE = Pattern.compile("(?:Dice|Last):\\s*([1-6])");
    /**
     * Two dice written as "Dice: 3+4"; each group is a single digit 1–6.
     */
    private static final Pattern MONOPOLY_DICE = Pattern.compile("Dice:\\s*([1-6])\\+([1-6])");
    /**
     * Tableau line such as "Col 2: hidden=3 | 7♠, 6♥": group 1 is the column index used directly
     * as a 0-based list index, group 2 the face-down count, group 3 the comma-separated face-up
     * cards.
     */
    private static final Pattern SOLITAIRE_COL = Pattern.compile("Col\\s+(\\d+):\\s*hidden=(\\d+)\\s*\\|\\s*(.*)");
    /**
     * Rank-and-suit-symbol card like "Q♠" or "10 ♥". "10" is listed explicitly because the
     * single-digit class [2-9] alone would never match a ten.
     */
    private static final Pattern SOLITAIRE_SYMBOL = Pattern.compile("(?i)(10|[2-9]|[ajqk])\\s*([♥♦♣♠])");
    /**
     * Card written in words, with or without "of", e.g. "Queen of Spades" or "7 hearts"; the rank
     * may still be numeric.
     */
    private static final Pattern SOLITAIRE_WORDS = Pattern.compile("(?i)(ace|[2-9]|10|jack|queen|king)\\s+(?:of\\s+)?(hearts|diamonds|clubs|spades)");
    /**
     * The 52 outer-path cells as {column, row} in the 15×15 Ludo grid, built once at class load;
     * `ludoCell` indexes it modulo 52.
     */
    private static final int[][] LUDO_TRACK = buildLudoTrack();

    private Rhea2DBoardEngine() {
    }

    /**
     * Convenience overload that never flips the chess board.
     */
    public static Board2DPage render(UUID sessionId, String gameId, String title, List<MenuOption> options,
                                     String actionType, boolean yourTurn, boolean clientModInstalled,
                                     String extraHeaderMini) {
        return render(sessionId, gameId, title, options, actionType, yourTurn, clientModInstalled, extraHeaderMini, false);
    }

    public static Board2DPage render(UUID sessionId, String gameId, String title, List<MenuOption> options,
                                     String actionType, boolean yourTurn, boolean clientModInstalled,
                                     String extraHeaderMini, boolean flipBoard) {
        // First option whose id is "status" or "board", or null when neither exists. Every builder
        // that takes it falls back to default state on null; Sudoku ignores it and looks up
        // "board" itself.
        MenuOption status = options.stream()
                .filter(o -> o.id().equals("status") || o.id().equals("board"))
                .findFirst().orElse(null);
        // A null id becomes "" and so reaches the generic fallback. Lowercasing with `Locale.ROOT`
        // lets "Chess" match, independent of the default locale's case rules.
        String game = gameId == null ? "" : gameId.toLowerCase(Locale.ROOT);
        return switch (game) {
            case "chess" -> buildChess(sessionId, title, status, options, actionType, yourTurn, clientModInstalled, extraHeaderMini, flipBoard);
            case "checkers" -> buildCheckers(sessionId, title, status, options, actionType, yourTurn, clientModInstalled, extraHeaderMini);
            case "ludo" -> buildLudo(sessionId, title, status, options, actionType, yourTurn, clientModInstalled, extraHeaderMini);
            case "chinese-checkers" -> buildChinese(sessionId, title, status, options, actionType, yourTurn, clientModInstalled, extraHeaderMini);
            case "monopoly" -> buildMonopoly(sessionId, title, status, options, actionType, yourTurn, clientModInstalled, extraHeaderMini);
            case "uno" -> buildUno(sessionId, title, status, options, actionType, yourTurn, clientModInstalled, extraHeaderMini);
            case "solitaire" -> buildSolitaire(sessionId, title, status, options, actionType, yourTurn, clientModInstalled, extraHeaderMini);
            case "sudoku" -> buildSudoku(sessionId, title, options, actionType, yourTurn, clientModInstalled, extraHeaderMini);
            default -> buildGenericFallback(sessionId, game, title, status, options, actionType, yourTurn, clientModInstalled, extraHeaderMini);
        };
    }

    /**
     * Mirrors an 8×8 chess board view-lines list for black-from-bottom 2D orientation.
     * Reverses rank order (8 ... 1 mapped to top ... bottom) and file order (h ... a mapped).
     */
    public static List<String> orientChessBoardLines(List<String> lines, boolean flip) {
        // With no flip the input list itself is returned (null becomes an empty immutable list).
        // Otherwise a new list is built and the input is not modified.
        if (!flip || lines == null || lines.isEmpty()) return lines == null ? List.of() : lines;
        List<String> boardRows = new ArrayList<>(8);
        List<Integer> boardIndices = new ArrayList<>(8);
        // `out` starts as a copy so every non-board line keeps its position; only matched board
        // rows and the file label are replaced.
        List<String> out = new ArrayList<>(lines);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            Matcher m = BOARD_ROW.matcher(line);
            String cells;
            // The assignment to `cells` happens inside the condition and only after `find`
            // succeeds. Lines whose bracketed text is not exactly eight characters once whitespace
            // is removed are not treated as board rows.
            if (m.find() && (cells = m.group(1).replaceAll("\\s+", "")).length() == 8) {
                // The rebuilt row keeps everything before the first pipe, such as a rank label.
                // Example: "8 | r n b q k b n r |" becomes "8 | r n b k q b n r |".
                String prefix = line.substring(0, m.start());
                StringBuilder reversed = new StringBuilder(prefix).append("| ");
                // Reverse the order of files within the row
                for (int c = 7; c >= 0; c--) {
                    reversed.append(cells.charAt(c)).append(' ');
                }
                reversed.append('|');
                boardRows.add(reversed.toString());
                boardIndices.add(i);
            } else if (line.contains("Files: a b c d e f g h")) {
                // Mirror the file coordinates label
                out.set(i, line.replace("Files: a b c d e f g h", "Files: h g f e d c b a"));
            }
        }
        // Ranks are swapped only when exactly eight board rows were found; with any other count
        // the collected rows are dropped and the board lines stay as they were.
        if (boardRows.size() == 8) {
            // Reverse list of board rows to flip the rank order
            for (int i = 0; i < 8; i++) {
                // Slot i receives row 7−i, and each row moves with its prefix, so the line
                // labelled 8 ends up in the position of the line labelled 1.
                out.set(boardIndices.get(i), boardRows.get(7 - i));
            }
        }
        return out;
    }

    /* ───────────────────────── Renderers per game ───────────────────────── */

    private static Board2DPage buildChess(UUID sid, String title, MenuOption status, List<MenuOption> options,
                                          String actionType, boolean yourTurn, boolean modded, String extraHeader,
                                          boolean flipBoard) {
        // `grid[0]` is the first board line of the status text, i.e. rank 8. Cells never filled
        // stay '\0', which `chessPieceIndex` maps to −1 and so renders as an empty square.
        char[][] grid = parse8x8(status);
        Set<String> selected = new HashSet<>();
        Set<String> destinations = new HashSet<>();
        Set<String> selectable = new HashSet<>();
        Map<String, MenuOption> optMap = indexOptions(options);
        // "selected:" and "promoting:" both mark the highlighted source square (text after the
        // first colon). Every square name is lowercased so "E2" from the backend matches the
        // generated "e2".
        for (MenuOption o : options) {
            String id = o.id();
            if (id.startsWith("selected:") || id.startsWith("promoting:")) {
                selected.add(id.substring(id.indexOf(':') + 1).toLowerCase(Locale.ROOT));
            } else if (id.startsWith("destination:")) {
                destinations.add(id.substring("destination:".length()).toLowerCase(Locale.ROOT));
            } else if (id.startsWith("square:")) {
                selectable.add(id.substring("square:".length()).toLowerCase(Locale.ROOT));
            }
        }
        // 16 glyph rows (8 ranks × 2-row vertical strips)
        List<List<Board2DPage.Span>> rows = new ArrayList<>(16);
        // `vr`/`vc` are on-screen positions and `br`/`bc` grid positions. When flipped, the
        // top-left cell shows grid row 7, column 7, which is h1.
        for (int vr = 0; vr < 8; vr++) {
            int br = flipBoard ? (7 - vr) : vr; // actual chess row array index (0-7)
            int rankNum = 8 - br; // 8 at top of array, 1 at bottom
            // Each rank is emitted twice with strip 0 and 1 passed to `strip2`, which is why eight
            // ranks produce sixteen span rows.
            for (int strip = 0; strip < 2; strip++) {
                List<Board2DPage.Span> row = new ArrayList<>(10);
                // Only the very first emitted row gets 8-unit spacers on both ends; every other
                // row holds just the eight squares.
                if (vr == 0 && strip == 0) {
                    row.add(Board2DPage.Span.spacer(8));
                }
                for (int vc = 0; vc < 8; vc++) {
                    int bc = flipBoard ? (7 - vc) : vc; // actual chess file array index (a-h = 0-7)
                    // The name comes from grid indices, so it names the real square in either
                    // orientation. For example, `br`=0 and `bc`=4 give "e8".
                    String sq = "" + (char) ('a' + bc) + rankNum;
                    // Even index sums are light, so a8 (0,0) and h1 (7,7) are light squares.
                    boolean light = (br + bc) % 2 == 0;
                    char piece = grid[br][bc];
                    int pieceIdx = chessPieceIndex(piece);
                    int bgIdx;
                    // Background indices run in light/dark pairs: 0/1 plain, 2/3 selected, 4/5
                    // empty destination, 6/7 occupied destination. For example, a dark capture
                    // square gets 7.
                    if (selected.contains(sq)) {
                        bgIdx = light ? 2 : 3;
                    } else if (destinations.contains(sq)) {
                        bgIdx = pieceIdx >= 0 ? (light ? 6 : 7) : (light ? 4 : 5);
                    } else {
                        bgIdx = light ? 0 : 1;
                    }
                    char bgChar = Board2DGlyphs.strip2(Board2DGlyphs.CHESS_BG_BASE, bgIdx, strip);
                    // Occupied squares layer the piece strip (index 0–11 under a separate base)
                    // over the background; empty squares use the background tile alone.
                    String glyphs = pieceIdx >= 0
                            ? Board2DGlyphs.layered(18, bgChar,
                            Board2DGlyphs.strip2(Board2DGlyphs.CHESS_PIECE_BASE, pieceIdx, strip))
                            : Board2DGlyphs.tile(bgChar);
                    String choice = null;
                    String hover = "";
                    // Clicks exist only on the player's turn. A square listed both as destination
                    // and as selectable sends the destination choice.
                    if (yourTurn) {
                        if (destinations.contains(sq)) {
                            choice = "destination:" + sq;
                            hover = pieceIdx >= 0
                                    ? "<#FF6B6B>Click to capture on " + sq + "</#FF6B6B>"
                                    : "<#51CF66>Click to move to " + sq + "</#51CF66>";
                        } else if (selectable.contains(sq)) {
                            choice = "square:" + sq;
                            hover = "<#FFD43B>Click to select</#FFD43B>";
                        }
                    }
                    String pieceLabel = chessPieceName(piece);
                    // The coordinate and piece name always lead the hover. Any action hint goes on
                    // a second line, e.g. "E4 White Pawn" then "Click to select".
                    hover = "<#FFD43B><bold>" + sq.toUpperCase(Locale.ROOT) + "</bold></#FFD43B>"
                            + (pieceLabel.isEmpty() ? " <gray>Empty</gray>" : " <white>" + pieceLabel + "</white>")
                            + (hover.isEmpty() ? "" : "\n" + hover);
                    row.add(Board2DPage.Span.sprite(glyphs, choice == null ? null
                            : choiceCmd(sid, actionType, choice), hover));
                }
                if (vr == 0 && strip == 0) {
                    row.add(Board2DPage.Span.spacer(8));
                }
                rows.add(row);
            }
        }
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        // Only "promote:q" is checked; the rook, bishop and knight buttons are added on the
        // strength of that one id.
        if (yourTurn && optMap.containsKey("promote:q")) {
            // When flipped, the labels use the filled piece symbols instead of the outline ones.
            buttons.add(new ModDialogSpec.ButtonSpec("<#FFD43B><bold>" + (flipBoard ? "♛" : "♕") + " Queen</bold></#FFD43B>",
                    "Promote pawn to Queen", 92, choiceCmd(sid, actionType, "promote:q"), false));
            buttons.add(new ModDialogSpec.ButtonSpec("<#74C0FC>" + (flipBoard ? "♜" : "♖") + " Rook</#74C0FC>",
                    "Promote pawn to Rook", 92, choiceCmd(sid, actionType, "promote:r"), false));
            buttons.add(new ModDialogSpec.ButtonSpec("<#63E6BE>" + (flipBoard ? "♝" : "♗") + " Bishop</#63E6BE>",
                    "Promote pawn to Bishop", 92, choiceCmd(sid, actionType, "promote:b"), false));
            buttons.add(new ModDialogSpec.ButtonSpec("<#E599F7>" + (flipBoard ? "♞" : "♘") + " Knight</#E599F7>",
                    "Promote pawn to Knight", 92, choiceCmd(sid, actionType, "promote:n"), false));
            if (optMap.containsKey("cancel-promotion")) {
                buttons.add(new ModDialogSpec.ButtonSpec("<#FF8787>Cancel</#FF8787>",
                        "Cancel promotion", 92, choiceCmd(sid, actionType, "cancel-promotion"), false));
            }
        }
        // `true` enables the draw-offer button; of all builders only chess and checkers pass it.
        addStandardButtons(buttons, sid, actionType, optMap, modded, true);
        String header = buildHeader(title, status, yourTurn, extraHeader);
        String footer = yourTurn
                ? "<#63E6BE>Click a piece, then click a highlighted target square.</#63E6BE>"
                : "<#ADB5BD>Waiting for opponent • Hotbar Slot 3 reopens anytime.</#ADB5BD>";
        return new Board2DPage("<gradient:#FFD43B:#FF922B><bold>♟ Chess • 2D Board</bold></gradient>",
                header, 168, rows, footer, buttons);
    }

    /**
     * Renders checkers on the same 8×8 two-strip layout as chess, but with its own square parity
     * and sprite base. When the backend offers only whole-move options, clicking a move's final
     * square plays that move.
     */
    private static Board2DPage buildCheckers(UUID sid, String title, MenuOption status, List<MenuOption> options,
                                             String actionType, boolean yourTurn, boolean modded,
                                             String extraHeader) {
        char[][] grid = parse8x8(status);
        Set<String> selected = new HashSet<>();
        Set<String> destinations = new HashSet<>();
        Set<String> selectable = new HashSet<>();
        // Maps a destination square to the first "move:" option whose title ends on it, e.g. a
        // title "c3 to d4" maps "d4" to that option's id. `putIfAbsent` keeps the first move when
        // two share a destination.
        Map<String, String> moveFallback = new HashMap<>();
        for (MenuOption o : options) {
            String id = o.id();
            if (id.startsWith("selected:")) {
                selected.add(id.substring("selected:".length()).toLowerCase(Locale.ROOT));
            } else if (id.startsWith("destination:")) {
                destinations.add(id.substring("destination:".length()).toLowerCase(Locale.ROOT));
            } else if (id.startsWith("square:")) {
                selectable.add(id.substring("square:".length()).toLowerCase(Locale.ROOT));
            } else if (id.startsWith("move:")) {
                Matcher m = SQUARE.matcher(o.title());
                String last = null;
                // The loop keeps overwriting `last`, so only the final square named in the title
                // counts.
                while (m.find()) {
                    last = m.group(1).toLowerCase(Locale.ROOT);
                }
                if (last != null) {
                    moveFallback.putIfAbsent(last, id);
                }
            }
        }
        List<List<Board2DPage.Span>> rows = new ArrayList<>(16);
        for (int r = 0; r < 8; r++) {
            int rankNum = 8 - r;
            for (int strip = 0; strip < 2; strip++) {
                List<Board2DPage.Span> row = new ArrayList<>(10);
                if (r == 0 && strip == 0) {
                    row.add(Board2DPage.Span.spacer(8));
                }
                for (int c = 0; c < 8; c++) {
                    String sq = "" + (char) ('a' + c) + rankNum;
                    // Parity is the reverse of chess: a8 (0,0) uses background 1 here.
                    boolean light = (r + c) % 2 == 1;
                    // Selection beats destination, which beats plain parity; unlike chess there is
                    // no separate capture tint.
                    int bgIdx = selected.contains(sq) ? 2 : destinations.contains(sq) ? 3 : (light ? 0 : 1);
                    int pieceIdx = switch (grid[r][c]) {
                        case 'r' -> 4;
                        case 'R' -> 5;
                        case 'b' -> 6;
                        case 'B' -> 7;
                        default -> -1;
                    };
                    // Background and piece share one base, so indices 0–3 are backgrounds and 4–7
                    // are the red and black men and kings.
                    char bgChar = Board2DGlyphs.strip2(Board2DGlyphs.CHECKERS_BASE, bgIdx, strip);
                    String glyphs = pieceIdx >= 0
                            ? Board2DGlyphs.layered(18, bgChar, Board2DGlyphs.strip2(Board2DGlyphs.CHECKERS_BASE, pieceIdx, strip))
                            : Board2DGlyphs.tile(bgChar);
                    String choice = null;
                    if (yourTurn) {
                        if (destinations.contains(sq)) {
                            choice = "destination:" + sq;
                        } else if (selectable.contains(sq)) {
                            choice = "square:" + sq;
                        } else if (selectable.isEmpty() && destinations.isEmpty() && moveFallback.containsKey(sq)) {
                            choice = moveFallback.get(sq);
                        }
                    }
                    String pName = switch (grid[r][c]) {
                        case 'r' -> "Red Piece";
                        case 'R' -> "Red King";
                        case 'b' -> "Black Piece";
                        case 'B' -> "Black King";
                        default -> "Empty";
                    };
                    String hover = "<#FFD43B><bold>" + sq.toUpperCase(Locale.ROOT) + "</bold></#FFD43B> "
                            + "<white>" + pName + "</white>"
                            + (choice != null ? "\n<#51CF66>Click to play</#51CF66>" : "");
                    row.add(Board2DPage.Span.sprite(glyphs, choice == null ? null
                            : choiceCmd(sid, actionType, choice), hover));
                }
                if (r == 0 && strip == 0) {
                    row.add(Board2DPage.Span.spacer(8));
                }
                rows.add(row);
            }
        }
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        addStandardButtons(buttons, sid, actionType, indexOptions(options), modded, true);
        return new Board2DPage("<gradient:#FF6B6B:#FFD43B><bold>⛀ Checkers • 2D Board</bold></gradient>",
                buildHeader(title, status, yourTurn, extraHeader), 168, rows,
                yourTurn
                        ? "<#63E6BE>Forced captures apply — click a highlighted piece or target square.</#63E6BE>"
                        : "<#ADB5BD>Waiting for opponent's move...</#ADB5BD>", buttons);
    }

    /**
     * Renders Ludo on a 15×15 single-row grid. Seat lines in the status text become token
     * positions via `ludoCell`. The centre cell is the die, and tokens of the active seat that
     * appear among the token: options become clickable.
     */
    private static Board2DPage buildLudo(UUID sid, String title, MenuOption status, List<MenuOption> options,
                                         String actionType, boolean yourTurn, boolean modded,
                                         String extraHeader) {
        Map<String, MenuOption> optMap = indexOptions(options);
        // Defaults shown before any status line is read: die face 5, no active seat (so no token
        // can be marked legal), two seats.
        int dice = 5;
        int activeSeat = -1;
        int totalSeats = 2;
        Map<String, List<int[]>> tokensAt = new HashMap<>();
        Set<Integer> legalTokens = new HashSet<>();
        // Collects token indices offered as "token:N"; ids with a non-numeric suffix are skipped.
        for (MenuOption o : options) {
            if (o.id().startsWith("token:")) {
                try {
                    legalTokens.add(Integer.parseInt(o.id().substring("token:".length())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (status != null) {
            // The seat count must be known before the loop below, because `ludoCell` uses it for
            // every token. At least two seats are assumed even if fewer colour lines appear.
            totalSeats = Math.max(2, (int) status.description().stream()
                    .filter(l -> l.matches("(?:>\\s*)?(Red|Yellow|Blue|Green)(?:\\s+•[^:]*)?:.*")).count());
            for (String line : status.description()) {
                Matcher dm = LUDO_DICE.matcher(line);
                if (dm.find()) {
                    // Every matching line overwrites `dice`, so the last "Dice:" or "Last:" line
                    // wins.
                    dice = Integer.parseInt(dm.group(1));
                }
                // Group 1 is the leading ">" that marks the active seat, group 2 the colour, group
                // 3 the comma-separated token list such as "base, 12, finished".
                Matcher sm = Pattern.compile("(>\\s*)?(Red|Yellow|Blue|Green)(?:\\s+•[^:]*)?:\\s*(.*)", Pattern.CASE_INSENSITIVE)
                        .matcher(line);
                if (!sm.matches()) {
                    continue;
                }
                // The seat index comes from the colour, not the line order: red 0, yellow 1, blue
                // 2, anything else 3.
                int seat = switch (sm.group(2).toLowerCase(Locale.ROOT)) {
                    case "red" -> 0;
                    case "yellow" -> 1;
                    case "blue" -> 2;
                    default -> 3;
                };
                if (sm.group(1) != null) {
                    activeSeat = seat;
                }
                // Entry position t is the token index, so "base, 5" puts token 0 in the yard and
                // token 1 five steps along the track. Entries `ludoCell` cannot place are skipped.
                String[] parts = sm.group(3).split(",\\s*");
                for (int t = 0; t < parts.length; t++) {
                    int[] cr = ludoCell(seat, t, parts[t].trim(), totalSeats);
                    if (cr != null) {
                        // Keys are "column:row", matching the "c:r" lookup in the grid loop;
                        // several tokens on one cell share a list.
                        tokensAt.computeIfAbsent(cr[0] + ":" + cr[1], k -> new ArrayList<>()).add(new int[]{seat, t});
                    }
                }
            }
        }
        boolean canRoll = yourTurn && optMap.containsKey("roll");
        List<List<Board2DPage.Span>> rows = new ArrayList<>(15);
        for (int r = 0; r < 15; r++) {
            List<Board2DPage.Span> row = new ArrayList<>(17);
            if (r == 0) {
                row.add(Board2DPage.Span.spacer(8));
            }
            for (int c = 0; c < 15; c++) {
                int bg = ludoBaseTile(c, r);
                char baseCh = Board2DGlyphs.single(Board2DGlyphs.LUDO_BASE, bg);
                String choice = null;
                String hover = null;
                String glyphs;
                // The centre cell shows die sprite 20+face, i.e. 21–26. Overlay 20 is layered on
                // top, and the cell becomes clickable, only while "roll" is offered on the
                // player's turn.
                if (c == 7 && r == 7) {
                    char dieCh = Board2DGlyphs.single(Board2DGlyphs.LUDO_BASE, 20 + Math.clamp(dice, 1, 6));
                    glyphs = canRoll ? Board2DGlyphs.layered(9, baseCh, dieCh, Board2DGlyphs.single(Board2DGlyphs.LUDO_BASE, 20))
                            : Board2DGlyphs.layered(9, baseCh, dieCh);
                    if (canRoll) {
                        choice = "roll";
                        hover = "<#51CF66><bold>🎲 Click to Roll Dice!</bold></#51CF66>";
                    } else {
                        hover = "<#FFD43B>Dice: " + dice + "</#FFD43B>";
                    }
                } else {
                    List<int[]> stack = tokensAt.get(c + ":" + r);
                    if (stack != null && !stack.isEmpty()) {
                        // Choose any legal moving token at that cell first, else first token
                        int[] chosen = stack.get(0);
                        // The first token of the active seat whose index is legal is shown and
                        // clicked. Otherwise the first token in the stack is shown with no click.
                        boolean legal = false;
                        for (int[] st : stack) {
                            if (yourTurn && st[0] == activeSeat && legalTokens.contains(st[1])) {
                                chosen = st;
                                legal = true;
                                break;
                            }
                        }
                        // Token sprite 15+seat (15–18), with overlay 19 on a token that can move.
                        // The choice sends only the token index, e.g. "token:2".
                        char tokCh = Board2DGlyphs.single(Board2DGlyphs.LUDO_BASE, 15 + chosen[0]);
                        glyphs = legal ? Board2DGlyphs.layered(9, baseCh, tokCh, Board2DGlyphs.single(Board2DGlyphs.LUDO_BASE, 19))
                                : Board2DGlyphs.layered(9, baseCh, tokCh);
                        if (legal) {
                            choice = "token:" + chosen[1];
                            hover = "<#FFD43B><bold>Click to move Token #" + (chosen[1] + 1) + "</bold></#FFD43B>";
                        } else {
                            // A non-clickable stack reports extra tokens, e.g. two tokens on a
                            // cell read "Token #1 (+1)".
                            hover = "<white>Token #" + (chosen[1] + 1) + (stack.size() > 1 ? " (+" + (stack.size() - 1) + ")" : "") + "</white>";
                        }
                    } else {
                        glyphs = Board2DGlyphs.tile(baseCh);
                    }
                }
                row.add(Board2DPage.Span.sprite(glyphs, choice == null ? null : choiceCmd(sid, actionType, choice), hover));
            }
            if (r == 0) {
                row.add(Board2DPage.Span.spacer(8));
            }
            rows.add(row);
        }
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        if (canRoll) {
            buttons.add(new ModDialogSpec.ButtonSpec("<#51CF66><bold>🎲 Roll Dice</bold></#51CF66>",
                    "Roll the Ludo die", 120, choiceCmd(sid, actionType, "roll"), false));
        }
        // Each offered token also gets a button on the player's turn; its tooltip is the option's
        // first description line when present.
        for (MenuOption o : options) {
            if (yourTurn && o.id().startsWith("token:")) {
                buttons.add(new ModDialogSpec.ButtonSpec("<#FFD43B>" + MiniMessageParser.escape(o.title()) + "</#FFD43B>",
                        o.description().isEmpty() ? "Move this token" : o.description().get(0), 110,
                        choiceCmd(sid, actionType, o.id()), false));
            }
        }
        addStandardButtons(buttons, sid, actionType, optMap, modded, false);
        return new Board2DPage("<gradient:#FF6B6B:#51CF66><bold>🎲 Ludo • 2D Board</bold></gradient>",
                buildHeader(title, status, yourTurn, extraHeader), 160, rows,
                canRoll
                        ? "<#51CF66>Click the center die or Roll Dice button!</#51CF66>"
                        : yourTurn ? "<#FFD43B>Click a gold-ringed token to move it.</#FFD43B>"
                        : "<#ADB5BD>Waiting for opponent's turn...</#ADB5BD>", buttons);
    }

    /**
     * Renders Chinese checkers on axial hex coordinates. Rows r = −8..8 are drawn with a half-tile
     * offset on odd rows. Every grid position outside the 121-hole star is a filler tile, holes
     * may carry a marble and a selection or hop overlay, and "to:" and "piece:" options make holes
     * clickable.
     */
    private static Board2DPage buildChinese(UUID sid, String title, MenuOption status, List<MenuOption> options,
                                            String actionType, boolean yourTurn, boolean modded,
                                            String extraHeader) {
        // Hole "q,r" maps to a colour 0–5 taken from the seat number minus one. `floorMod` keeps
        // even seat 7 within range (it maps to 0).
        Map<String, Integer> marbles = new HashMap<>();
        if (status != null) {
            for (String line : status.description()) {
                // Matches lines like "Seat 2 pieces: 3,-5 4,-6"; the pattern is compiled per line.
                Matcher seat = Pattern.compile("Seat (\\d+) pieces: (.*)").matcher(line);
                if (!seat.matches()) {
                    continue;
                }
                int p = Integer.parseInt(seat.group(1)) - 1;
                Matcher pos = HEX.matcher(seat.group(2));
                while (pos.find()) {
                    marbles.put(pos.group(1) + "," + pos.group(2), Math.floorMod(p, 6));
                }
            }
        }
        Set<String> validHoles = chineseStarCoords();
        Set<String> selected = new HashSet<>();
        Set<String> hops = new HashSet<>();
        Set<String> pieces = new HashSet<>();
        for (MenuOption o : options) {
            String id = o.id();
            // Ids are not lowercased; the coordinate text must equal the generated "q,r" exactly.
            if (id.startsWith("selected:")) {
                selected.add(id.substring("selected:".length()));
            } else if (id.startsWith("to:")) {
                hops.add(id.substring("to:".length()));
            } else if (id.startsWith("piece:")) {
                pieces.add(id.substring("piece:".length()));
            }
        }
        List<List<Board2DPage.Span>> rows = new ArrayList<>(17);
        for (int r = -8; r <= 8; r++) {
            List<Board2DPage.Span> row = new ArrayList<>();
            if (r == -8) {
                row.add(Board2DPage.Span.spacer(8));
            }
            // Odd rows are shifted half a tile to the right; even rows get the padding at the end instead.
            double xIndent = (r & 1) != 0 ? 4.5 : 0.0;
            // A fractional spacer of 4.5 gives odd rows their half-tile offset.
            if (xIndent > 0) {
                row.add(Board2DPage.Span.spacer(xIndent));
            }
            // Each row shows 13 q values starting at −6 − floor(r/2), which turns axial columns
            // into an offset layout. For r = −8 that is −2..10 and for r = 8 it is −10..2, so the
            // tips (4,−8) and (−4,8) both fall inside.
            int qStart = -6 - Math.floorDiv(r, 2);
            int qEnd = qStart + 12;
            for (int q = qStart; q <= qEnd; q++) {
                String coord = q + "," + r;
                // Positions outside the star still emit a filler sprite so every row keeps 13
                // cells and the columns stay aligned.
                if (!validHoles.contains(coord)) {
                    row.add(Board2DPage.Span.sprite(Board2DGlyphs.tile(
                            Board2DGlyphs.single(Board2DGlyphs.CHINESE_BASE, 0)), null, null));
                    continue;
                }
                char holeCh = Board2DGlyphs.single(Board2DGlyphs.CHINESE_BASE, 1);
                Integer color = marbles.get(coord);
                // 0 stands for "no layer". Marbles use 2+colour (2–7); overlays are 8 for selected
                // and 9 for a hop target. When either layer exists, both characters are passed to
                // `layered`, so one of them may be 0.
                char mCh = color == null ? 0 : Board2DGlyphs.single(Board2DGlyphs.CHINESE_BASE, 2 + color);
                char ovCh = selected.contains(coord) ? Board2DGlyphs.single(Board2DGlyphs.CHINESE_BASE, 8)
                        : hops.contains(coord) ? Board2DGlyphs.single(Board2DGlyphs.CHINESE_BASE, 9) : 0;
                String glyphs = (mCh == 0 && ovCh == 0) ? Board2DGlyphs.tile(holeCh)
                        : Board2DGlyphs.layered(9, holeCh, mCh, ovCh);
                String choice = null;
                if (yourTurn) {
                    // A hole that is both a hop target and one of the player's pieces sends the
                    // hop.
                    if (hops.contains(coord)) {
                        choice = "to:" + coord;
                    } else if (pieces.contains(coord)) {
                        choice = "piece:" + coord;
                    }
                }
                String hover = "<#FFD43B>(" + coord + ")</#FFD43B>"
                        + (choice != null ? "\n<#51CF66>Click to " + (choice.startsWith("to:") ? "hop here" : "select marble") + "</#51CF66>" : "");
                row.add(Board2DPage.Span.sprite(glyphs, choice == null ? null : choiceCmd(sid, actionType, choice), hover));
            }
            // Even rows put their 4.5 spacer at the end, so every row has the same total width as
            // the offset odd rows.
            if (xIndent == 0) {
                row.add(Board2DPage.Span.spacer(4.5));
            }
            if (r == -8) {
                row.add(Board2DPage.Span.spacer(8));
            }
            rows.add(row);
        }
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        Map<String, MenuOption> optMap = indexOptions(options);
        if (yourTurn && optMap.containsKey("pass")) {
            buttons.add(new ModDialogSpec.ButtonSpec("<#FFD43B><bold>⏭ Pass Turn</bold></#FFD43B>",
                    "No legal moves available — pass turn", 120, choiceCmd(sid, actionType, "pass"), false));
        }
        if (yourTurn && optMap.containsKey("back")) {
            buttons.add(new ModDialogSpec.ButtonSpec("<#FF8787>↩ Deselect Marble</#FF8787>",
                    "Pick another marble", 130, choiceCmd(sid, actionType, "back"), false));
        }
        addStandardButtons(buttons, sid, actionType, optMap, modded, false);
        return new Board2DPage("<gradient:#63E6BE:#4DABF7><bold>★ Chinese Checkers • 2D</bold></gradient>",
                buildHeader(title, status, yourTurn, extraHeader), 156, rows,
                yourTurn
                        ? "<#63E6BE>Click one of your marbles, then click any green hop destination.</#63E6BE>"
                        : "<#ADB5BD>Waiting for opponent...</#ADB5BD>", buttons);
    }

    /**
     * Renders the 40-square track on the border of an 11×11 grid, two strips per row. Ownership
     * markers and seat tokens are overlaid on border squares. The inner felt holds the two dice
     * and the buy and skip/end pads, which become clickable when the matching option is offered.
     */
    private static Board2DPage buildMonopoly(UUID sid, String title, MenuOption status, List<MenuOption> options,
                                             String actionType, boolean yourTurn, boolean modded,
                                             String extraHeader) {
        Map<String, MenuOption> optMap = indexOptions(options);
        // Faces shown until a "Dice:" line is found.
        int die1 = 3;
        int die2 = 4;
        Set<Integer> owned = new HashSet<>();
        Map<Integer, List<Integer>> seatPositions = new HashMap<>();
        if (status != null) {
            // Created once on an empty string and reset per line. The lazy `.*?` takes the first
            // bracketed number after the seat, e.g. "Seat 2 ... [#12]" gives seat 2 on square 12.
            Matcher posM = Pattern.compile("Seat\\s+(\\d+).*?\\[#?(\\d+)\\]").matcher("");
            for (String line : status.description()) {
                Matcher dm = MONOPOLY_DICE.matcher(line);
                if (dm.find()) {
                    die1 = Integer.parseInt(dm.group(1));
                    die2 = Integer.parseInt(dm.group(2));
                } else if (line.startsWith("Owned:")) {
                    for (String tok : line.substring("Owned:".length()).trim().split("\\s+")) {
                        String[] kv = tok.split("=");
                        if (kv.length == 2) {
                            try {
                                owned.add(Integer.parseInt(kv[0]));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                } else if (!line.toLowerCase(Locale.ROOT).contains("bankrupt")) {
                    posM.reset(line);
                    if (posM.find()) {
                        int seat = Integer.parseInt(posM.group(1)) - 1;
                        // The square wraps modulo 40 and the seat modulo 6, keeping token sprites
                        // within 18–23.
                        int sq = Math.floorMod(Integer.parseInt(posM.group(2)), 40);
                        seatPositions.computeIfAbsent(sq, k -> new ArrayList<>()).add(Math.floorMod(seat, 6));
                    }
                }
            }
        }
        List<List<Board2DPage.Span>> rows = new ArrayList<>(22);
        for (int r = 0; r < 11; r++) {
            for (int strip = 0; strip < 2; strip++) {
                List<Board2DPage.Span> row = new ArrayList<>(13);
                if (r == 0 && strip == 0) {
                    row.add(Board2DPage.Span.spacer(8));
                }
                for (int c = 0; c < 11; c++) {
                    // Border cells map to squares 0–39 and inner cells to −1.
                    int sq = monopolySquareAt(c, r);
                    String choice = null;
                    String hover = null;
                    String glyphs;
                    if (sq >= 0) {
                        int bgSprite = monopolyTileSprite(sq);
                        char bg = Board2DGlyphs.strip2(Board2DGlyphs.MONOPOLY_BASE, bgSprite, strip);
                        // The ownership marker (17) comes first, then one token per seat on the
                        // square, in status-line order.
                        List<Character> ov = new ArrayList<>();
                        if (owned.contains(sq)) {
                            ov.add(Board2DGlyphs.strip2(Board2DGlyphs.MONOPOLY_BASE, 17, strip));
                        }
                        List<Integer> seats = seatPositions.get(sq);
                        if (seats != null) {
                            for (int s : seats) {
                                ov.add(Board2DGlyphs.strip2(Board2DGlyphs.MONOPOLY_BASE, 18 + s, strip));
                            }
                        }
                        if (ov.isEmpty()) {
                            glyphs = Board2DGlyphs.tile(bg);
                        } else {
                            // `ov` holds boxed characters and `layered` takes a `char[]`, hence
                            // the copy.
                            char[] arr = new char[ov.size()];
                            for (int i = 0; i < arr.length; i++) {
                                arr[i] = ov.get(i);
                            }
                            glyphs = Board2DGlyphs.layered(18, bg, arr);
                        }
                        hover = "<#FFD43B>Space #" + sq + "</#FFD43B>" + (owned.contains(sq) ? " <#51CF66>(Owned)</#51CF66>" : "");
                    } else {
                        char felt = Board2DGlyphs.strip2(Board2DGlyphs.MONOPOLY_BASE, 16, strip);
                        // The dice sit at (column 4, row 4) and (6, 4) with sprites 24–29
                        // (23+face). Both send "roll", so either die can be clicked.
                        if (r == 4 && c == 4) {
                            glyphs = Board2DGlyphs.layered(18, felt,
                                    Board2DGlyphs.strip2(Board2DGlyphs.MONOPOLY_BASE, 23 + Math.clamp(die1, 1, 6), strip));
                            if (yourTurn && optMap.containsKey("roll")) {
                                choice = "roll";
                                hover = "<#51CF66>Click to Roll Dice!</#51CF66>";
                            }
                        } else if (r == 4 && c == 6) {
                            glyphs = Board2DGlyphs.layered(18, felt,
                                    Board2DGlyphs.strip2(Board2DGlyphs.MONOPOLY_BASE, 23 + Math.clamp(die2, 1, 6), strip));
                            if (yourTurn && optMap.containsKey("roll")) {
                                choice = "roll";
                                hover = "<#51CF66>Click to Roll Dice!</#51CF66>";
                            }
                        } else if (r == 6 && c == 4 && yourTurn && optMap.containsKey("buy")) {
                            glyphs = Board2DGlyphs.tile(Board2DGlyphs.strip2(Board2DGlyphs.MONOPOLY_BASE, 30, strip));
                            choice = "buy";
                            hover = "<#51CF66><bold>Click to Buy Property</bold></#51CF66>";
                        } else if (r == 6 && c == 6 && yourTurn && (optMap.containsKey("skip") || optMap.containsKey("end"))) {
                            glyphs = Board2DGlyphs.tile(Board2DGlyphs.strip2(Board2DGlyphs.MONOPOLY_BASE, 31, strip));
                            // "skip" is preferred when both it and "end" are offered.
                            choice = optMap.containsKey("skip") ? "skip" : "end";
                            hover = "<#FFD43B><bold>Click to " + (choice.equals("skip") ? "Skip Purchase" : "End Turn") + "</bold></#FFD43B>";
                        } else {
                            glyphs = Board2DGlyphs.tile(felt);
                        }
                    }
                    row.add(Board2DPage.Span.sprite(glyphs, choice == null ? null : choiceCmd(sid, actionType, choice), hover));
                }
                if (r == 0 && strip == 0) {
                    row.add(Board2DPage.Span.spacer(8));
                }
                rows.add(row);
            }
        }
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        if (yourTurn) {
            if (optMap.containsKey("bail")) {
                buttons.add(new ModDialogSpec.ButtonSpec("<#FFD43B><bold>🔓 Pay $50 Bail</bold></#FFD43B>",
                        "Pay $50 to leave Jail", 120, choiceCmd(sid, actionType, "bail"), false));
            }
            if (optMap.containsKey("roll")) {
                buttons.add(new ModDialogSpec.ButtonSpec("<#51CF66><bold>🎲 Roll Dice</bold></#51CF66>",
                        "Roll 2d6", 110, choiceCmd(sid, actionType, "roll"), false));
            }
            if (optMap.containsKey("buy")) {
                buttons.add(new ModDialogSpec.ButtonSpec("<#51CF66><bold>🏠 Buy Property</bold></#51CF66>",
                        optMap.get("buy").title(), 120, choiceCmd(sid, actionType, "buy"), false));
            }
            if (optMap.containsKey("skip")) {
                buttons.add(new ModDialogSpec.ButtonSpec("<#FFD43B>Skip</#FFD43B>", "Decline buying",
                        90, choiceCmd(sid, actionType, "skip"), false));
            }
            if (optMap.containsKey("end")) {
                buttons.add(new ModDialogSpec.ButtonSpec("<#74C0FC><bold>✔ End Turn</bold></#74C0FC>",
                        "Finish turn", 110, choiceCmd(sid, actionType, "end"), false));
            }
        }
        addStandardButtons(buttons, sid, actionType, optMap, modded, false);
        return new Board2DPage("<gradient:#51CF66:#FFD43B><bold>🎩 Monopoly • 2D Board</bold></gradient>",
                buildHeader(title, status, yourTurn, extraHeader), 220, rows,
                yourTurn
                        ? "<#63E6BE>Click the center dice/pads or buttons below to play your turn.</#63E6BE>"
                        : "<#ADB5BD>Waiting for opponent's turn...</#ADB5BD>", buttons);
    }

    /**
     * Renders a three-strip table row (draw pile, discard, one action slot) above the player's
     * hand. The hand is laid out nine cards per row, up to two rows, with playable cards first and
     * outlined.
     */
    private static Board2DPage buildUno(UUID sid, String title, MenuOption status, List<MenuOption> options,
                                        String actionType, boolean yourTurn, boolean modded,
                                        String extraHeader) {
        Map<String, MenuOption> optMap = indexOptions(options);
        // 52 is also what `unoCardIndex` returns for a plain wild or an unreadable label, so a
        // missing status shows that card.
        int discardIdx = 52;
        if (status != null) {
            // Strips a leading "Top:" and cuts at the first "•", e.g. "Top: Red 7 • 3 cards left"
            // becomes "Red 7".
            String topLabel = status.title().replaceFirst("^Top:\\s*", "").split("\\s*•", 2)[0];
            discardIdx = unoCardIndex(topLabel);
        }
        // On the player's turn both playable ("play:") and held ("hand:") cards show; otherwise
        // only held ones. `Stream.sorted` is stable on a list stream, so each group keeps its
        // original order.
        List<MenuOption> hand = options.stream()
                .filter(o -> yourTurn
                        ? (o.id().startsWith("play:") || o.id().startsWith("hand:"))
                        : o.id().startsWith("hand:"))
                .sorted((a, b) -> Boolean.compare(b.id().startsWith("play:"), a.id().startsWith("play:")))
                .toList();
        // Each card is three strips tall, so the table is three span rows built in lockstep, one
        // per strip index.
        List<List<Board2DPage.Span>> rows = new ArrayList<>();
        // 3 rows of table strip (Rows 0-2)
        for (int s = 0; s < 3; s++) {
            List<Board2DPage.Span> row = new ArrayList<>();
            if (s == 0) {
                row.add(Board2DPage.Span.spacer(8));
            }
            // Draw Pile
            boolean canDraw = yourTurn && optMap.containsKey("draw");
            // Draw pile 54, with outline 56 when "draw" is offered on the player's turn.
            char drawCh = Board2DGlyphs.strip3(Board2DGlyphs.UNO_BASE, 54, s);
            String drawGlyph = canDraw
                    ? Board2DGlyphs.layered(20, drawCh, Board2DGlyphs.strip3(Board2DGlyphs.UNO_BASE, 56, s))
                    : Board2DGlyphs.tile(drawCh);
            row.add(Board2DPage.Span.sprite(drawGlyph,
                    canDraw ? choiceCmd(sid, actionType, "draw") : null,
                    canDraw ? "<#51CF66><bold>Click to Draw a Card</bold></#51CF66>" : "<gray>Draw Pile</gray>"));
            row.add(Board2DPage.Span.spacer(8));
            // Discard
            row.add(Board2DPage.Span.sprite(Board2DGlyphs.tile(Board2DGlyphs.strip3(Board2DGlyphs.UNO_BASE, discardIdx, s)),
                    null,
                    status == null ? "<white>Discard Pile</white>"
                            : "<#FFD43B>" + MiniMessageParser.escape(status.title()) + "</#FFD43B>"));
            row.add(Board2DPage.Span.spacer(8));
            // Action button on table
            if (yourTurn && optMap.containsKey("uno")) {
                row.add(Board2DPage.Span.sprite(Board2DGlyphs.tile(Board2DGlyphs.strip3(Board2DGlyphs.UNO_BASE, 58, s)),
                        choiceCmd(sid, actionType, "uno"),
                        "<#FF6B6B><bold>Click to shout UNO!</bold></#FF6B6B>"));
            } else if (yourTurn && optMap.containsKey("pass")) {
                row.add(Board2DPage.Span.sprite(Board2DGlyphs.tile(Board2DGlyphs.strip3(Board2DGlyphs.UNO_BASE, 59, s)),
                        choiceCmd(sid, actionType, "pass"),
                        "<#FFD43B>Click to Pass turn</#FFD43B>"));
            } else if (yourTurn && optMap.containsKey("wild:red")) {
                String[] wildIds = {"wild:red", "wild:yellow", "wild:green", "wild:blue"};
                String[] wildLabels = {"Red", "Yellow", "Green", "Blue"};
                for (int w = 0; w < 4; w++) {
                    row.add(Board2DPage.Span.sprite(Board2DGlyphs.tile(Board2DGlyphs.strip3(Board2DGlyphs.UNO_BASE, 60 + w, s)),
                            choiceCmd(sid, actionType, wildIds[w]),
                            "<#FFD43B>Choose " + wildLabels[w] + "</#FFD43B>"));
                    if (w < 3) {
                        row.add(Board2DPage.Span.spacer(3));
                    }
                }
            } else {
                row.add(Board2DPage.Span.sprite(Board2DGlyphs.tile(Board2DGlyphs.strip3(Board2DGlyphs.UNO_BASE, 55, s)), null, null));
            }
            if (s == 0) {
                row.add(Board2DPage.Span.spacer(8));
            }
            rows.add(row);
        }
        // A spacer-only row separates the table from the hand.
        rows.add(List.of(Board2DPage.Span.spacer(4)));
        // Hand rows (3 strips per card row)
        int maxCards = Math.min(18, hand.size());
        // At most 18 cards are drawn, nine per row. With 11 cards the first row holds 0–8 and the
        // second 9–10; cards past 18 get no sprite.
        for (int start = 0; start < maxCards; start += 9) {
            int end = Math.min(maxCards, start + 9);
            for (int s = 0; s < 3; s++) {
                List<Board2DPage.Span> row = new ArrayList<>();
                for (int i = start; i < end; i++) {
                    MenuOption card = hand.get(i);
                    boolean playable = yourTurn && card.id().startsWith("play:");
                    // A leading "Play " or "Hold " is removed before lookup, e.g. "Play Blue 7"
                    // becomes "Blue 7", index 46.
                    String cleanLabel = card.title().replaceFirst("^(Play|Hold)\\s+", "");
                    int idx = unoCardIndex(cleanLabel);
                    char cardCh = Board2DGlyphs.strip3(Board2DGlyphs.UNO_BASE, idx, s);
                    String glyph = playable
                            ? Board2DGlyphs.layered(20, cardCh, Board2DGlyphs.strip3(Board2DGlyphs.UNO_BASE, 56, s))
                            : Board2DGlyphs.tile(cardCh);
                    String hover = (playable ? "<#51CF66><bold>Play " : "<gray>")
                            + MiniMessageParser.escape(cleanLabel)
                            + (playable ? "</bold></#51CF66>\n<white>Click to play card</white>"
                            : "</gray>\n<dark_gray>Not playable right now</dark_gray>");
                    row.add(Board2DPage.Span.sprite(glyph, playable ? choiceCmd(sid, actionType, card.id()) : null, hover));
                    if (i + 1 < end) {
                        row.add(Board2DPage.Span.spacer(2));
                    }
                }
                rows.add(row);
            }
        }
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        if (yourTurn && optMap.containsKey("draw")) {
            buttons.add(new ModDialogSpec.ButtonSpec("<#74C0FC>🃏 Draw Card</#74C0FC>", "Draw from deck", 110,
                    choiceCmd(sid, actionType, "draw"), false));
        }
        if (yourTurn && optMap.containsKey("uno")) {
            buttons.add(new ModDialogSpec.ButtonSpec("<#FF6B6B><bold>🔔 Shout UNO!</bold></#FF6B6B>",
                    "Call UNO before playing!", 110, choiceCmd(sid, actionType, "uno"), false));
        }
        if (yourTurn && optMap.containsKey("pass")) {
            buttons.add(new ModDialogSpec.ButtonSpec("<#FFD43B><bold>⏭ Pass Turn</bold></#FFD43B>",
                    "End turn without playing drawn card", 110, choiceCmd(sid, actionType, "pass"), false));
        }
        addStandardButtons(buttons, sid, actionType, optMap, modded, false);
        return new Board2DPage("<gradient:#FF6B6B:#FFD43B><bold>🃏 UNO • 2D Table & Hand</bold></gradient>",
                buildHeader(title, status, yourTurn, extraHeader), 230, rows,
                yourTurn
                        ? "<#51CF66>Click any green-bordered card in your hand to play it, or click the Draw Pile.</#51CF66>"
                        : "<#ADB5BD>Waiting for opponent's move...</#ADB5BD>", buttons);
    }

    /**
     * Renders the stock, waste, cancel slot and four foundations above seven tableau columns, all
     * three strips tall. Each column shows only its top face-up card. Clicks here are gated on
     * which options are offered, never on `yourTurn`.
     */
    private static Board2DPage buildSolitaire(UUID sid, String title, MenuOption status, List<MenuOption> options,
                                              String actionType, boolean yourTurn, boolean modded,
                                              String extraHeader) {
        Map<String, MenuOption> optMap = indexOptions(options);
        // Defaults before status parsing: stock present, waste and foundations "empty", every
        // column with no hidden and no visible cards.
        boolean hasStock = true;
        String waste = "empty";
        String[] foundations = {"empty", "empty", "empty", "empty"};
        List<int[]> colHidden = new ArrayList<>();
        List<String[]> colVis = new ArrayList<>();
        // One-element arrays act as mutable counters per column so the parser can set them in
        // place.
        for (int i = 0; i < 7; i++) {
            colHidden.add(new int[]{0});
            colVis.add(new String[0]);
        }
        if (status != null) {
            for (String line : status.description()) {
                if (line.startsWith("Stock:")) {
                    try {
                        // The stock counts as present when its number is above zero; an unparsable
                        // count keeps the default `true`.
                        hasStock = Integer.parseInt(line.substring("Stock:".length()).trim()) > 0;
                    } catch (NumberFormatException ignored) {
                    }
                } else if (line.startsWith("Waste:")) {
                    waste = line.substring("Waste:".length()).trim();
                } else if (line.startsWith("Foundations:")) {
                    // Up to four comma-separated labels are read in order; missing ones stay
                    // "empty".
                    String[] p = line.substring("Foundations:".length()).trim().split(",\\s*");
                    for (int i = 0; i < Math.min(4, p.length); i++) {
                        foundations[i] = p[i].trim();
                    }
                } else {
                    Matcher m = SOLITAIRE_COL.matcher(line);
                    if (m.matches()) {
                        // The column number is used as a 0-based index; values outside 0–6 are
                        // ignored.
                        int col = Integer.parseInt(m.group(1));
                        if (col >= 0 && col < 7) {
                            colHidden.get(col)[0] = Integer.parseInt(m.group(2));
                            String raw = m.group(3).trim();
                            colVis.set(col, raw.isEmpty() ? new String[0] : raw.split(",\\s*"));
                        }
                    }
                }
            }
        }
        List<List<Board2DPage.Span>> rows = new ArrayList<>();
        for (int s = 0; s < 3; s++) {
            List<Board2DPage.Span> row = new ArrayList<>();
            if (s == 0) {
                row.add(Board2DPage.Span.spacer(8));
            }
            // Stock
            int stockIdx = hasStock ? 52 : 53;
            // Stock sprite 52 when cards remain, 53 when empty. The click sends "draw" whenever
            // offered, and only the hover text changes between drawing and recycling.
            row.add(Board2DPage.Span.sprite(Board2DGlyphs.tile(Board2DGlyphs.strip3(Board2DGlyphs.SOLITAIRE_BASE, stockIdx, s)),
                    optMap.containsKey("draw") ? choiceCmd(sid, actionType, "draw") : null,
                    hasStock ? "<#51CF66>Click to Draw from Stock</#51CF66>" : "<#FFD43B>Click to Recycle Waste</#FFD43B>"));
            row.add(Board2DPage.Span.spacer(4));
            // Waste
            int wasteIdx = waste.equalsIgnoreCase("empty") ? 53 : solitaireCardIndex(waste);
            char wCh = Board2DGlyphs.strip3(Board2DGlyphs.SOLITAIRE_BASE, wasteIdx, s);
            // Outline 55 marks a selected waste card (option "selected:waste"); the click sends
            // "select:waste".
            String wGlyph = optMap.containsKey("selected:waste")
                    ? Board2DGlyphs.layered(20, wCh, Board2DGlyphs.strip3(Board2DGlyphs.SOLITAIRE_BASE, 55, s))
                    : Board2DGlyphs.tile(wCh);
            row.add(Board2DPage.Span.sprite(wGlyph,
                    optMap.containsKey("select:waste") ? choiceCmd(sid, actionType, "select:waste") : null,
                    waste.equalsIgnoreCase("empty") ? "<gray>Waste (Empty)</gray>" : "<#FFD43B>Waste: " + MiniMessageParser.escape(waste) + "</#FFD43B>"));
            row.add(Board2DPage.Span.spacer(4));
            // Cancel selection button
            if (optMap.containsKey("cancel")) {
                row.add(Board2DPage.Span.sprite(Board2DGlyphs.tile(Board2DGlyphs.strip3(Board2DGlyphs.SOLITAIRE_BASE, 56, s)),
                        choiceCmd(sid, actionType, "cancel"), "<#FF8787>Click to Cancel selection</#FF8787>"));
            } else {
                row.add(Board2DPage.Span.spacer(20));
            }
            row.add(Board2DPage.Span.spacer(4));
            // Foundations (waste/column → foundation moves)
            String[] tfBySuit = new String[4];
            // Pairs each "tf:<col>" move with the foundation slot picked by
            // `solitaireFoundationSuit` for that column's top card, e.g. "tf:3" over a club lands
            // on slot 0. The first option per slot wins. This is recomputed for each strip with
            // the same result.
            for (MenuOption o : options) {
                if (!o.id().startsWith("tf:")) {
                    continue;
                }
                try {
                    int srcCol = Integer.parseInt(o.id().substring(3));
                    if (srcCol >= 0 && srcCol < 7) {
                        String[] vis = colVis.get(srcCol);
                        if (vis.length > 0) {
                            int suitIdx = solitaireFoundationSuit(vis[vis.length - 1]);
                            if (suitIdx >= 0 && suitIdx < 4 && tfBySuit[suitIdx] == null) {
                                tfBySuit[suitIdx] = o.id();
                            }
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            for (int f = 0; f < 4; f++) {
                // Empty foundations use sprite 57. A waste move "wf:<f>" is preferred over a
                // column move, and any move adds outline 54.
                int fIdx = foundations[f].equalsIgnoreCase("empty") ? 57 : solitaireCardIndex(foundations[f]);
                String fChoice = optMap.containsKey("wf:" + f) ? ("wf:" + f) : tfBySuit[f];
                char fCh = Board2DGlyphs.strip3(Board2DGlyphs.SOLITAIRE_BASE, fIdx, s);
                String fGlyph = fChoice != null
                        ? Board2DGlyphs.layered(20, fCh, Board2DGlyphs.strip3(Board2DGlyphs.SOLITAIRE_BASE, 54, s))
                        : Board2DGlyphs.tile(fCh);
                row.add(Board2DPage.Span.sprite(fGlyph, fChoice == null ? null : choiceCmd(sid, actionType, fChoice),
                        "<#FFD43B>Foundation #" + (f + 1) + ": " + MiniMessageParser.escape(foundations[f]) + "</#FFD43B>"
                                + (fChoice != null ? "\n<#51CF66>Click to move card here</#51CF66>" : "")));
                if (f < 3) {
                    row.add(Board2DPage.Span.spacer(4));
                }
            }
            if (s == 0) {
                row.add(Board2DPage.Span.spacer(8));
            }
            rows.add(row);
        }
        rows.add(List.of(Board2DPage.Span.spacer(4)));
        // Tableau columns (3-strip)
        for (int s = 0; s < 3; s++) {
            List<Board2DPage.Span> row = new ArrayList<>();
            for (int col = 0; col < 7; col++) {
                int hidden = colHidden.get(col)[0];
                String[] vis = colVis.get(col);
                // A column shows its top visible card; if none, a card back (52) while hidden
                // cards remain, else the empty slot (53).
                int idx = vis.length > 0 ? solitaireCardIndex(vis[vis.length - 1]) : (hidden > 0 ? 52 : 53);
                String targetChoice = optMap.containsKey("to:" + col) ? ("to:" + col) : null;
                String selChoice = null;
                if (vis.length > 0) {
                    // Card positions count face-down cards too: two hidden and three visible make
                    // the top card index 4, so the id checked is "select:<col>:4".
                    int topCardIdx = hidden + vis.length - 1;
                    if (optMap.containsKey("select:" + col + ":" + topCardIdx)) {
                        selChoice = "select:" + col + ":" + topCardIdx;
                    }
                }
                // A drop target ("to:<col>") takes the click over selecting the top card.
                String activeChoice = targetChoice != null ? targetChoice : selChoice;
                String colSelPrefix = "selected:" + col + ":";
                boolean isSel = options.stream().anyMatch(o -> o.id().startsWith(colSelPrefix));
                char ch = Board2DGlyphs.strip3(Board2DGlyphs.SOLITAIRE_BASE, idx, s);
                // The selection outline (55) beats the target outline (54).
                String glyph = isSel ? Board2DGlyphs.layered(20, ch, Board2DGlyphs.strip3(Board2DGlyphs.SOLITAIRE_BASE, 55, s))
                        : targetChoice != null ? Board2DGlyphs.layered(20, ch, Board2DGlyphs.strip3(Board2DGlyphs.SOLITAIRE_BASE, 54, s))
                        : Board2DGlyphs.tile(ch);
                // full card list text hover
                String stackText;
                if (vis.length == 0) stackText = "Empty";
                else {
                    stackText = String.join(" → ", vis);
                }
                String hover = "<#FFD43B>Column " + (col + 1) + "</#FFD43B>"
                        + (hidden > 0 ? " <gray>(" + hidden + " face-down)</gray>" : "")
                        + "\n<white>" + MiniMessageParser.escape(stackText) + "</white>"
                        + (activeChoice != null ? "\n<#51CF66>Click to " + (targetChoice != null ? "place here" : "select top card") + "</#51CF66>" : "");
                row.add(Board2DPage.Span.sprite(glyph, activeChoice == null ? null : choiceCmd(sid, actionType, activeChoice), hover));
                if (col < 6) {
                    row.add(Board2DPage.Span.spacer(4));
                }
            }
            rows.add(row);
        }
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        // Selection options below a column's top card become buttons for multi-card runs. Ids that
        // fail to parse, or whose column is out of range, still get a button.
        for (MenuOption o : options) {
            if (o.id().startsWith("select:") && !o.id().equals("select:waste")) {
                String[] parts = o.id().split(":");
                if (parts.length == 3) {
                    try {
                        int col = Integer.parseInt(parts[1]);
                        int idx = Integer.parseInt(parts[2]);
                        if (col >= 0 && col < 7) {
                            int topIdx = colHidden.get(col)[0] + colVis.get(col).length - 1;
                            if (idx >= topIdx) {
                                continue; // Covered by grid click
                            }
                        }
                    } catch (NumberFormatException ignored) {}
                }
                buttons.add(new ModDialogSpec.ButtonSpec("<#74C0FC>" + MiniMessageParser.escape(o.title()) + "</#74C0FC>",
                        "Select multi-card run", 120, choiceCmd(sid, actionType, o.id()), false));
            }
        }
        addStandardButtons(buttons, sid, actionType, optMap, modded, false);
        return new Board2DPage("<gradient:#63E6BE:#FFD43B><bold>♠ Solitaire • 2D Table</bold></gradient>",
                buildHeader(title, status, yourTurn, extraHeader), 200, rows,
                "<#63E6BE>Click Stock, Waste, Foundations, or any Column card (hover a column to see its full cascade).</#63E6BE>",
                buttons);
    }

    /**
     * Renders a 9×9 grid from the "board" option, two strips per row, with clue and player digits
     * drawn in different sprites. While value options v1–v9 are offered, a keypad row is added
     * below the grid.
     */
    private static Board2DPage buildSudoku(UUID sid, String title, List<MenuOption> options, String actionType,
                                           boolean yourTurn, boolean modded, String extraHeader) {
        Map<String, MenuOption> optMap = indexOptions(options);
        // Only the id "board" is used here, unlike `render`, which also accepts "status".
        MenuOption boardOpt = optMap.get("board");
        // 0 marks an empty cell in `vals`; `clues` flags cells locked by the puzzle.
        int[][] vals = new int[9][9];
        boolean[][] clues = new boolean[9][9];
        if (boardOpt != null) {
            for (String line : boardOpt.description()) {
                // Parses lines like "Grid r3: 5 0 0 1 …"; tokens that are not numbers leave that
                // cell 0.
                Matcher gm = Pattern.compile("Grid r([0-8]):\\s*(.*)").matcher(line);
                if (gm.matches()) {
                    int r = Integer.parseInt(gm.group(1));
                    String[] toks = gm.group(2).trim().split("\\s+");
                    for (int c = 0; c < Math.min(9, toks.length); c++) {
                        try {
                            vals[r][c] = Integer.parseInt(toks[c]);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    continue;
                }
                // Clue lines must carry exactly nine 0/1 characters, e.g. "Clues r0: 100100000";
                // otherwise they are skipped.
                Matcher cm = Pattern.compile("Clues r([0-8]):\\s*([01]{9})").matcher(line);
                if (cm.matches()) {
                    int r = Integer.parseInt(cm.group(1));
                    for (int c = 0; c < 9; c++) {
                        clues[r][c] = cm.group(2).charAt(c) == '1';
                    }
                }
            }
        }
        int selR = -1;
        int selC = -1;
        // The last "selected:r:c" option wins; with none, `selR` stays −1 and no cell is
        // highlighted.
        for (MenuOption o : options) {
            if (o.id().startsWith("selected:")) {
                String[] p = o.id().split(":");
                if (p.length == 3) {
                    try {
                        selR = Integer.parseInt(p[1]);
                        selC = Integer.parseInt(p[2]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // Grid 9 rows × 2 strips = 18 rows
        List<List<Board2DPage.Span>> rows = new ArrayList<>(21);
        // `altBox` alternates shading per 3×3 box: cell (4,1) is in box (1,0), so it is shaded.
        // The selected cell uses background 2 over either shade.
        for (int r = 0; r < 9; r++) {
            for (int strip = 0; strip < 2; strip++) {
                List<Board2DPage.Span> row = new ArrayList<>(12);
                if (r == 0 && strip == 0) {
                    row.add(Board2DPage.Span.spacer(8));
                }
                for (int c = 0; c < 9; c++) {
                    boolean altBox = ((r / 3) + (c / 3)) % 2 == 1;
                    int bgSprite = (r == selR && c == selC) ? 2 : altBox ? 1 : 0;
                    char bgCh = Board2DGlyphs.strip2(Board2DGlyphs.SUDOKU_BASE, bgSprite, strip);
                    int v = vals[r][c];
                    String glyph;
                    if (v >= 1 && v <= 9) {
                        // Clue digits use sprites 3–11 (2+v) and player digits 12–20 (11+v).
                        // Values outside 1–9 draw an empty cell.
                        int dSprite = (clues[r][c] ? 2 : 11) + v;
                        glyph = Board2DGlyphs.layered(18, bgCh, Board2DGlyphs.strip2(Board2DGlyphs.SUDOKU_BASE, dSprite, strip));
                    } else {
                        glyph = Board2DGlyphs.tile(bgCh);
                    }
                    String cellId = "cell:" + r + ":" + c;
                    String choice = yourTurn && optMap.containsKey(cellId) ? cellId : null;
                    String hover = "<#FFD43B>R" + (r + 1) + " C" + (c + 1) + "</#FFD43B> "
                            + (v == 0 ? "<gray>Empty</gray>"
                            : clues[r][c] ? "<gray>Clue " + v + " (Locked)</gray>" : "<#74C0FC>Your digit " + v + "</#74C0FC>")
                            + (choice != null ? "\n<#51CF66>Click to select cell</#51CF66>" : "");
                    row.add(Board2DPage.Span.sprite(glyph, choice == null ? null : choiceCmd(sid, actionType, choice), hover));
                }
                if (r == 0 && strip == 0) {
                    row.add(Board2DPage.Span.spacer(8));
                }
                rows.add(row);
            }
        }
        // If value picker phase, add a keypad strip
        boolean hasKeypad = yourTurn && options.stream().anyMatch(o -> o.id().matches("v[1-9]"));
        // All nine keys are drawn on background 21 with the player-digit sprites, but only offered
        // digits are clickable; back key 22 follows when "vback" or "rback" exists.
        if (hasKeypad) {
            rows.add(List.of(Board2DPage.Span.spacer(3)));
            for (int strip = 0; strip < 2; strip++) {
                List<Board2DPage.Span> row = new ArrayList<>(10);
                for (int d = 1; d <= 9; d++) {
                    String vid = "v" + d;
                    boolean avail = optMap.containsKey(vid);
                    char bg = Board2DGlyphs.strip2(Board2DGlyphs.SUDOKU_BASE, 21, strip); // highlighted key
                    char dig = Board2DGlyphs.strip2(Board2DGlyphs.SUDOKU_BASE, 11 + d, strip);
                    row.add(Board2DPage.Span.sprite(Board2DGlyphs.layered(18, bg, dig),
                            avail ? choiceCmd(sid, actionType, vid) : null,
                            "<#51CF66><bold>Enter " + d + "</bold></#51CF66>"));
                }
                String backId = optMap.containsKey("vback") ? "vback" : optMap.containsKey("rback") ? "rback" : null;
                if (backId != null) {
                    row.add(Board2DPage.Span.sprite(Board2DGlyphs.tile(Board2DGlyphs.strip2(Board2DGlyphs.SUDOKU_BASE, 22, strip)),
                            choiceCmd(sid, actionType, backId), "<#FF8787>Back / Cancel</#FF8787>"));
                }
                rows.add(row);
            }
        }
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        // "rback" becomes a button only without the keypad, because the keypad row already offers
        // it.
        if (yourTurn && !hasKeypad && optMap.containsKey("rback")) {
            buttons.add(new ModDialogSpec.ButtonSpec("<#FF8787>↩ Back to Board</#FF8787>", "Return to full grid",
                    120, choiceCmd(sid, actionType, "rback"), false));
        }
        addStandardButtons(buttons, sid, actionType, optMap, modded, false);
        return new Board2DPage("<gradient:#74C0FC:#63E6BE><bold>🔢 Sudoku • 2D Board</bold></gradient>",
                buildHeader(title, boardOpt, yourTurn, extraHeader), 200, rows,
                hasKeypad ? "<#51CF66>Click a digit 1–9 on the bottom keypad to fill the golden square.</#51CF66>"
                        : "<#63E6BE>Click any unlocked square on the 9×9 board to enter a digit.</#63E6BE>", buttons);
    }

    /**
     * Used for unknown game ids: no board rows are drawn, and on the player's turn every option
     * except "status" and "board" becomes a button.
     */
    private static Board2DPage buildGenericFallback(UUID sid, String game, String title, MenuOption status,
                                                    List<MenuOption> options, String actionType,
                                                    boolean yourTurn, boolean modded, String extraHeader) {
        List<ModDialogSpec.ButtonSpec> buttons = new ArrayList<>();
        if (yourTurn) {
            for (MenuOption o : options) {
                if (!o.id().equals("status") && !o.id().equals("board")) {
                    buttons.add(new ModDialogSpec.ButtonSpec("<#FFD43B>" + MiniMessageParser.escape(o.title()) + "</#FFD43B>",
                            o.description().isEmpty() ? "" : o.description().get(0), 140,
                            choiceCmd(sid, actionType, o.id()), false));
                }
            }
        }
        addStandardButtons(buttons, sid, actionType, indexOptions(options), modded, false);
        return new Board2DPage("<gradient:#FFB703:#FB8500><bold>✦ " + MiniMessageParser.escape(game)
                + " • 2D</bold></gradient>", buildHeader(title, status, yourTurn, extraHeader), 220,
                List.of(), "<#ADB5BD>Choose an action below.</#ADB5BD>", buttons);
    }

    /* ───────────────────────── Shared helpers ───────────────────────── */

    private static void addStandardButtons(List<ModDialogSpec.ButtonSpec> buttons, UUID sid, String actionType,
                                           Map<String, MenuOption> optMap, boolean modded, boolean supportsDraw) {
        // Game-specific buttons come first, then these. The draw offer needs both the flag and a
        // "draw-offer" option, and a blank title falls back to "Offer Draw".
        if (supportsDraw && optMap.containsKey("draw-offer")) {
            MenuOption drawOpt = optMap.get("draw-offer");
            String label = drawOpt.title() != null && !drawOpt.title().isBlank() ? drawOpt.title() : "Offer Draw";
            buttons.add(new ModDialogSpec.ButtonSpec("<#FFD43B>🤝 " + MiniMessageParser.escape(label) + "</#FFD43B>",
                    "Offer or accept a draw", 110, choiceCmd(sid, actionType, "draw-offer"), false));
        }
        if (modded) {
            buttons.add(new ModDialogSpec.ButtonSpec("<#74C0FC>🎲 Switch to 3D</#74C0FC>",
                    "Switch view to 3D tabletop mode", 115, "/gc mode 3d", false));
        }
        buttons.add(new ModDialogSpec.ButtonSpec("<#FF8787>🏳 Forfeit</#FF8787>",
                "Forfeit the current match", 90, "/gc forfeit", false));
        // Close always comes last with a null command.
        buttons.add(new ModDialogSpec.ButtonSpec("<#ADB5BD>Close (Slot 3 Reopens)</#ADB5BD>",
                "Close this 2D window without leaving the match", 140, null, false));
    }

    /**
     * Builds the header text: turn banner, escaped title, `extraHeader` appended unescaped so it
     * may carry markup, then the status title unless it only repeats the turn.
     */
    private static String buildHeader(String title, MenuOption status, boolean yourTurn, String extraHeader) {
        StringBuilder sb = new StringBuilder();
        sb.append(yourTurn ? "<#51CF66><bold>✦ YOUR TURN</bold></#51CF66>"
                : "<#FFD43B><bold>⏳ WAITING</bold></#FFD43B>");
        if (title != null && !title.isBlank()) {
            sb.append(" <dark_gray>•</dark_gray> <#74C0FC>").append(MiniMessageParser.escape(title)).append("</#74C0FC>");
        }
        if (extraHeader != null && !extraHeader.isBlank()) {
            sb.append('\n').append(extraHeader);
        }
        // Skip a status line that would read as a duplicate of the "YOUR TURN" / title
        // (e.g. extraHeader already says "White to move" and the backend status is "White to move").
        if (status != null && status.title() != null && !status.title().isBlank()) {
            String st = status.title().trim();
            String stLower = st.toLowerCase(Locale.ROOT);
            String titleLower = title == null ? "" : title.toLowerCase(Locale.ROOT);
            // All six conditions must hold to drop the line. For example, title "White to move"
            // with extra header text and status "Black to move" is dropped, while status "White to
            // move — check" is kept.
            boolean redundantTurnLine = extraHeader != null && !extraHeader.isBlank()
                    && (stLower.contains("to move") || stLower.endsWith("turn"))
                    && (titleLower.contains("to move") || titleLower.contains("turn"))
                    && !stLower.contains("check")
                    && !stLower.contains("top:")
                    && !stLower.contains("dice:");
            if (!redundantTurnLine) {
                sb.append("\n<white>").append(MiniMessageParser.escape(st)).append("</white>");
            }
        }
        return sb.toString();
    }

    private static String choiceCmd(UUID sid, String actionType, String choice) {
        // The choice is sent as one command, e.g. "/gc _choice <session> <actionType>
        // destination:e4".
        return "/gc _choice " + sid + " " + actionType + " " + choice;
    }

    /**
     * When ids repeat, the first option wins.
     */
    private static Map<String, MenuOption> indexOptions(List<MenuOption> options) {
        Map<String, MenuOption> map = new HashMap<>();
        for (MenuOption o : options) {
            map.putIfAbsent(o.id(), o);
        }
        return map;
    }

    /**
     * Rows fill top-down in the order matching lines appear; lines without exactly eight cells are
     * skipped, extra rows past eight are ignored, and unfilled cells stay '\0'.
     */
    private static char[][] parse8x8(MenuOption status) {
        char[][] grid = new char[8][8];
        if (status == null) {
            return grid;
        }
        int row = 0;
        for (String line : status.description()) {
            Matcher m = BOARD_ROW.matcher(line);
            if (!m.find()) {
                continue;
            }
            String cells = m.group(1).replaceAll("\\s", "");
            if (cells.length() == 8 && row < 8) {
                for (int c = 0; c < 8; c++) {
                    grid[row][c] = cells.charAt(c);
                }
                row++;
            }
        }
        return grid;
    }

    private static int chessPieceIndex(char p) {
        // 0–5 are white pawn, knight, bishop, rook, queen, king and 6–11 the black ones; any other
        // character gives −1.
        return "PNBRQKpnbrqk".indexOf(p);
    }

    private static String chessPieceName(char p) {
        return switch (p) {
            case 'K' -> "White King";
            case 'Q' -> "White Queen";
            case 'R' -> "White Rook";
            case 'B' -> "White Bishop";
            case 'N' -> "White Knight";
            case 'P' -> "White Pawn";
            case 'k' -> "Black King";
            case 'q' -> "Black Queen";
            case 'r' -> "Black Rook";
            case 'b' -> "Black Bishop";
            case 'n' -> "Black Knight";
            case 'p' -> "Black Pawn";
            default -> "";
        };
    }

    /**
     * Base sprite per grid cell; order matters because earlier checks win. The centre 3×3 is 14.
     * The four 6×6 yards are 2–5, with their four pads (offsets 1 and 4) as 10–13. The arms toward
     * the centre are 6–9, and eight listed track cells are 1. Four of those are track indices 0,
     * 13, 26 and 39 in `LUDO_TRACK`.
     */
    private static int ludoBaseTile(int c, int r) {
        if (c == 7 && r == 7) {
            return 14;
        }
        if (c >= 6 && c <= 8 && r >= 6 && r <= 8) {
            return 14;
        }
        if (c < 6 && r < 6) {
            return (c == 1 || c == 4) && (r == 1 || r == 4) ? 10 : 2;
        }
        if (c >= 9 && r < 6) {
            return (c == 10 || c == 13) && (r == 1 || r == 4) ? 11 : 3;
        }
        if (c >= 9 && r >= 9) {
            return (c == 10 || c == 13) && (r == 10 || r == 13) ? 12 : 4;
        }
        if (c < 6 && r >= 9) {
            return (c == 1 || c == 4) && (r == 10 || r == 13) ? 13 : 5;
        }
        if (r == 7 && c >= 1 && c <= 5) {
            return 6;
        }
        if (c == 7 && r >= 1 && r <= 5) {
            return 7;
        }
        if (r == 7 && c >= 9 && c <= 13) {
            return 8;
        }
        if (c == 7 && r >= 9 && r <= 13) {
            return 9;
        }
        if ((c == 1 && r == 6) || (c == 8 && r == 1) || (c == 13 && r == 8) || (c == 6 && r == 13)
                || (c == 6 && r == 2) || (c == 12 && r == 6) || (c == 8 && r == 12) || (c == 2 && r == 8)) {
            return 1;
        }
        return 0;
    }

    private static int[] ludoCell(int seat, int token, String value, int totalSeats) {
        int[][] yardPads = {{1, 1}, {4, 1}, {1, 4}, {4, 4}};
        int[][] yardOff = {{0, 0}, {9, 0}, {9, 9}, {0, 9}};
        // Seats are spread evenly around the 52-cell loop: with four seats the starts are 0, 13,
        // 26, 39, and with two seats they are 0 and 26. The quadrant is the start divided by 13,
        // rounded, so with two seats seat 1 uses quadrant 2's yard and home lane.
        int startSq = seat * 52 / Math.max(2, totalSeats);
        int quad = Math.floorMod((int) Math.round(startSq / 13.0), 4);
        if (value.equalsIgnoreCase("base")) {
            int[] o = yardOff[quad];
            // Yard position is the quadrant offset plus one of four pads by token index; quadrant
            // 1, token 2 gives {9+1, 0+4} = {10, 4}.
            int[] p = yardPads[Math.floorMod(token, 4)];
            return new int[]{o[0] + p[0], o[1] + p[1]};
        }
        if (value.equalsIgnoreCase("finished")) {
            return switch (quad) {
                case 0 -> new int[]{6, 7};
                case 1 -> new int[]{7, 6};
                case 2 -> new int[]{8, 7};
                default -> new int[]{7, 8};
            };
        }
        int prog;
        try {
            // Anything other than "base", "finished" or an integer returns null, and the caller
            // leaves that token undrawn.
            prog = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
        // Progress 56 or more is drawn like "finished", on the cell next to the centre for that
        // quadrant.
        if (prog >= 56) {
            return switch (quad) {
                case 0 -> new int[]{6, 7};
                case 1 -> new int[]{7, 6};
                case 2 -> new int[]{8, 7};
                default -> new int[]{7, 8};
            };
        }
        // Progress 52–55 walks the home lane toward the centre; quadrant 0 at 53 gives {3, 7}.
        if (prog >= 52) {
            int st = prog - 52;
            return switch (quad) {
                case 0 -> new int[]{2 + st, 7};
                case 1 -> new int[]{7, 2 + st};
                case 2 -> new int[]{12 - st, 7};
                default -> new int[]{7, 12 - st};
            };
        }
        // On the loop the cell is (start + progress) mod 52; seat 1 of four at progress 5 lands on
        // index 18, cell {9, 6}.
        return LUDO_TRACK[Math.floorMod(startSq + prog, 52)];
    }

    /**
     * Lays out the loop clockwise from {1, 6}, three cells across each arm tip between runs of
     * five and six. 12 segments of 5+6+2 make exactly 52 cells, matching the modulus in
     * `ludoCell`.
     */
    private static int[][] buildLudoTrack() {
        List<int[]> pts = new ArrayList<>(52);
        for (int c = 1; c <= 5; c++) {
            pts.add(new int[]{c, 6});
        }
        for (int r = 5; r >= 0; r--) {
            pts.add(new int[]{6, r});
        }
        pts.add(new int[]{7, 0});
        pts.add(new int[]{8, 0});
        for (int r = 1; r <= 5; r++) {
            pts.add(new int[]{8, r});
        }
        for (int c = 9; c <= 14; c++) {
            pts.add(new int[]{c, 6});
        }
        pts.add(new int[]{14, 7});
        pts.add(new int[]{14, 8});
        for (int c = 13; c >= 9; c--) {
            pts.add(new int[]{c, 8});
        }
        for (int r = 9; r <= 14; r++) {
            pts.add(new int[]{8, r});
        }
        pts.add(new int[]{7, 14});
        pts.add(new int[]{6, 14});
        for (int r = 13; r >= 9; r--) {
            pts.add(new int[]{6, r});
        }
        for (int c = 5; c >= 0; c--) {
            pts.add(new int[]{c, 8});
        }
        pts.add(new int[]{0, 7});
        pts.add(new int[]{0, 6});
        return pts.toArray(new int[0][]);
    }

    /**
     * The 61-hole centre hexagon has radius 4 (|q|, |r|, |q+r| ≤ 4). Each of six points adds
     * 4+3+2+1 = 10 holes, giving 121.
     */
    private static Set<String> chineseStarCoords() {
        Set<String> coords = new HashSet<>(121);
        for (int q = -4; q <= 4; q++) {
            for (int r = -4; r <= 4; r++) {
                if (Math.abs(q + r) <= 4) {
                    coords.add(q + "," + r);
                }
            }
        }
        // Six triangular star points, each rotated 60° from the previous one
        for (int dir = 0; dir < 6; dir++) {
            // Point holes are built in one direction (q = 5..8) and rotated 60° `dir` times with
            // (q, r) → (−r, q+r); e.g. the tip (8, −4) rotated five times becomes (4, −8).
            for (int depth = 1; depth <= 4; depth++) {
                for (int offset = -4; offset <= -depth; offset++) {
                    int q = 4 + depth;
                    int r = offset;
                    for (int rot = 0; rot < dir; rot++) {
                        int nq = -r;
                        int nr = q + r;
                        q = nq;
                        r = nr;
                    }
                    coords.add(q + "," + r);
                }
            }
        }
        return coords;
    }

    /**
     * Checks run in this order so each corner belongs to one side: c10/r10 is 0, c0/r10 is 10,
     * c0/r0 is 20, c10/r0 is 30.
     */
    private static int monopolySquareAt(int c, int r) {
        if (r == 10) {
            return 10 - c;
        } // bottom: 0..10
        if (c == 0) {
            return 10 + (10 - r);
        } // left: 11..20
        if (r == 0) {
            return 20 + c;
        } // top: 21..30
        if (c == 10) {
            return 30 + r;
        } // right: 31..39
        return -1;
    }

    /**
     * The corners 0, 10, 20, 30 get sprites 0–3, the listed groups 4–14, and any square not
     * listed, such as 4 or 38, gets 15.
     */
    private static int monopolyTileSprite(int sq) {
        return switch (sq) {
            case 0 -> 0;
            case 10 -> 1;
            case 20 -> 2;
            case 30 -> 3;
            case 1, 3 -> 4;
            case 6, 8, 9 -> 5;
            case 11, 13, 14 -> 6;
            case 16, 18, 19 -> 7;
            case 21, 23, 24 -> 8;
            case 26, 27, 29 -> 9;
            case 31, 32, 34 -> 10;
            case 37, 39 -> 11;
            case 5, 12, 15, 25, 28, 35 -> 12;
            case 7, 22, 36 -> 13;
            case 2, 17, 33 -> 14;
            default -> 15;
        };
    }

    /**
     * Non-alphanumerics become spaces before matching. Wilds give 52, or 53 when a 4 appears.
     * Otherwise the index is colour×13 + rank: "Blue 7" → 46, "Green Skip" → 36, "Red Draw 2" →
     * 12. An unknown colour or rank counts as 0, and a one-word label gives 52.
     */
    private static int unoCardIndex(String label) {
        String norm = label.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9 ]", " ").trim();
        if (norm.contains("WILD")) {
            return norm.contains("4") ? 53 : 52;
        }
        String[] parts = norm.split("\\s+");
        if (parts.length < 2) {
            return 52;
        }
        int color = switch (parts[0]) {
            case "RED" -> 0;
            case "YELLOW" -> 1;
            case "GREEN" -> 2;
            case "BLUE" -> 3;
            default -> 0;
        };
        String rankTok = (parts.length >= 3 && parts[1].equals("DRAW")) ? ("DRAW" + parts[2]) : parts[1];
        int rank = switch (rankTok) {
            case "SKIP" -> 10;
            case "REVERSE" -> 11;
            case "DRAW2" -> 12;
            default -> {
                try {
                    yield Math.clamp(Integer.parseInt(rankTok), 0, 9);
                } catch (NumberFormatException ignored) {
                    yield 0;
                }
            }
        };
        return color * 13 + rank;
    }

    /**
     * The symbol form is tried first, then words, else 0. The index is suit×13 + rank with hearts
     * 0, diamonds 1, clubs 2, spades 3: "10♥" → 9, "Queen of Spades" → 50.
     */
    private static int solitaireCardIndex(String label) {
        if (label == null || label.isBlank()) {
            return 0;
        }
        Matcher sym = SOLITAIRE_SYMBOL.matcher(label);
        if (sym.find()) {
            int rank = switch (sym.group(1).toUpperCase(Locale.ROOT)) {
                case "A" -> 0;
                case "J" -> 10;
                case "Q" -> 11;
                case "K" -> 12;
                default -> Integer.parseInt(sym.group(1)) - 1;
            };
            int suit = switch (sym.group(2)) {
                case "♥" -> 0;
                case "♦" -> 1;
                case "♣" -> 2;
                default -> 3;
            };
            return suit * 13 + rank;
        }
        Matcher words = SOLITAIRE_WORDS.matcher(label);
        if (words.find()) {
            int rank = switch (words.group(1).toLowerCase(Locale.ROOT)) {
                case "ace" -> 0;
                case "jack" -> 10;
                case "queen" -> 11;
                case "king" -> 12;
                default -> Integer.parseInt(words.group(1)) - 1;
            };
            int suit = switch (words.group(2).toLowerCase(Locale.ROOT)) {
                case "hearts" -> 0;
                case "diamonds" -> 1;
                case "clubs" -> 2;
                default -> 3;
            };
            return suit * 13 + rank;
        }
        return 0;
    }

    /**
     * Maps a card to a foundation slot: clubs 0, diamonds 1, spades 2, hearts 3, by symbol or
     * word, with −1 when none is found. A label naming two suits takes the earlier check.
     */
    private static int solitaireFoundationSuit(String label) {
        if (label == null || label.isBlank()) {
            return -1;
        }
        if (label.contains("♣") || label.toLowerCase(Locale.ROOT).contains("clubs")) {
            return 0;
        }
        if (label.contains("♦") || label.toLowerCase(Locale.ROOT).contains("diamonds")) {
            return 1;
        }
        if (label.contains("♠") || label.toLowerCase(Locale.ROOT).contains("spades")) {
            return 2;
        }
        if (label.contains("♥") || label.toLowerCase(Locale.ROOT).contains("hearts")) {
            return 3;
        }
        return -1;
    }
}
