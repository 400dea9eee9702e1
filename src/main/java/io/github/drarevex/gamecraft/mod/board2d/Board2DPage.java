package io.github.drarevex.gamecraft.mod.board2d;

import io.github.drarevex.gamecraft.mod.ModDialogSpec;

import java.util.List;

/**
 * Страница board2d: ширина холста хранится в <b>пикселях</b>, строки доски — списки span'ов.
 */
public record Board2DPage(
        String titleMini,
        String headerMini,
        int canvasWidthPx,
        List<List<Span>> boardRows,
        String footerMini,
        List<ModDialogSpec.ButtonSpec> actionButtons) {

    /**
     * Один «span» строки доски: текст в заданном шрифте с цветом, опциональной
     * командой по клику и hover-текстом.
     */
    public record Span(
            String text,
            String fontKey,
            int rgb,
            boolean noShadow,
            String clickCommand,
            String hoverMini
    ) {
        public static Span sprite(String glyphs, String clickCommand, String hoverMini) {
            return new Span(glyphs, Board2DGlyphs.FONT_KEY,
                    0xFFFFFF, true, clickCommand, hoverMini);
        }

        public static Span spacer(double px) {
            return new Span(Board2DGlyphs.spaces(px),
                    Board2DGlyphs.FONT_KEY, 0xFFFFFF, true, null, null);
        }
    }
}
