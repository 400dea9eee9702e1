package io.github.drarevex.gamecraft.mod.board2d;

/**
 * Glyph-аксессоры для font-провайдера {@value #FONT_KEY}.
 *
 * <p>Спрайты адресуются PUA-codepoint'ами: база блока плюс смещение спрайта
 * (и полосы, если спрайт разбит на полосы). Формулы — через
 * {@link #strip3} / {@link #strip2} / {@link #single}.</p>
 */
public final class Board2DGlyphs {

    /** Основной font-провайдер board2d. */
    public static final String FONT_KEY = "gamecraft:board2d";
    /** Шрифт флагов. */
    public static final String FLAGS_FONT_KEY = "gamecraft:flags";

    /** Back-shift на 1 пиксель; завершает строку {@link #layered}. */
    public static final char MINUS_ONE = '\uF000';

    /** Целопиксельные spacer-glyph'ы, от крупных к мелким (жадный подбор в {@link #spaces(double)}). */
    private static final int[] NEGATIVE_WIDTHS = {};
    private static final char[] NEGATIVE_GLYPHS = {};

    private static final int[] POSITIVE_WIDTHS = {};
    private static final char[] POSITIVE_GLYPHS = {};

    /** Spacer для половинного остатка (±0.5 px). */
    private static final char MINUS_HALF = '\uF014';
    private static final char PLUS_HALF  = '\uF015';
    /** Spacer для четвертного остатка (±0.25 px). */
    private static final char MINUS_QUARTER = '\uF016';
    private static final char PLUS_QUARTER  = '\uF017';

    /** Базовые codepoint'ы блоков спрайтов. */
    public static final int CHESS_BG_BASE     = 0xE000;
    public static final int CHESS_PIECE_BASE  = 0xE010;
    public static final int CHECKERS_BASE     = 0xE030;
    public static final int SUDOKU_BASE       = 0xE040;
    public static final int MONOPOLY_BASE     = 0xE070;
    public static final int LUDO_BASE         = 0xE0C0;
    public static final int CHINESE_BASE      = 0xE0E0;
    public static final int UNO_BASE          = 0xE100;
    public static final int SOLITAIRE_BASE    = 0xE200;

    private Board2DGlyphs() {}

    // ── Универсальные 3-strip детали ──
    public static char strip3(int base, int spriteIndex, int strip) {
        return (char) (base + spriteIndex * 3 + strip);
    }

    // ── Универсальные 2-strip детали ──
    public static char strip2(int base, int spriteIndex, int strip) {
        return (char) (base + spriteIndex * 2 + strip);
    }

    /** Single-codepoint-серии: один codepoint на спрайт. */
    public static char single(int base, int spriteIndex) {
        return (char) (base + spriteIndex);
    }

    /** Single-codepoint-спрайт 1:1 (полный файл на один glyph). */
    public static String tile(char glyph) {
        return glyph + "";
    }

    /**
     * Собирает layered-строку одного квадрата: базовый glyph, затем каждый ненулевой overlay
     * через back-shift {@code spaces(-(tileWidth + 1))}; в конце добавляется {@link #MINUS_ONE}.
     *
     * @param tileWidth Ширина единичного тайла в px.
     * @param baseGlyph Нижний спрайт.
     * @param overlays  Спрайты поверх базового; {@code '\0'} пропускается.
     */
    public static String layered(int tileWidth, char baseGlyph, char... overlays) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseGlyph);
        String back = spaces(-(tileWidth + 1));
        for (char ov : overlays) {
            if (ov == '\0') continue;
            sb.append(back).append(ov);
        }
        sb.append(MINUS_ONE); // позиция курсора → следующий квадрат строки
        return sb.toString();
    }

    /**
     * Пробельная последовательность на {@code pixels} px, квантованная до четверти пикселя.
     *
     * <p>Целая часть подбирается жадно из spacer'ов (крупные первыми), остаток
     * закрывается half- и quarter-spacer'ами; знак задаёт направление.</p>
     */
    public static String spaces(double pixels) {
        int totalQuarters = (int) Math.round(Math.abs(pixels) * 4);
        if (totalQuarters == 0) return "";
        int remaining = totalQuarters / 4;
        int quarter = totalQuarters % 4;

        int[] widths = pixels < 0 ? NEGATIVE_WIDTHS : POSITIVE_WIDTHS;
        char[] glyphs = pixels < 0 ? NEGATIVE_GLYPHS : POSITIVE_GLYPHS;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < widths.length; i++) {
            while (remaining >= widths[i]) {
                out.append(glyphs[i]);
                remaining -= widths[i];
            }
        }
        if (quarter >= 2) out.append(pixels < 0 ? MINUS_HALF : PLUS_HALF);
        if ((quarter & 1) != 0) out.append(pixels < 0 ? MINUS_QUARTER : PLUS_QUARTER);
        return out.toString();
    }
}
