/*
 * Turns MiniMessage-style markup into a flat list of styled text runs. parse walks the input once
 * and collects visible characters in a buffer. At each recognized tag it flushes the buffer as
 * spans in the style on top of a frame stack, then applyTag pushes, pops or resets frames.
 * isRecognizedTag decides which bracketed text is a tag at all, and parseColorToken and parseHex
 * turn tokens into 24-bit RGB values. escape and plainText are thin helpers built on the same
 * escape rules and on parse.
 */
package io.github.drarevex.gamecraft.mod.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal MiniMessage parser (no external dependency).
 *
 *   Tags (case-insensitive):
 *     <#RRGGBB>             solid color
 *     <color>               named color (black/dark_blue/…/white)
 *     <bold> / </bold>      bold   (also <b> / </b>)
 *     <italic> / </italic>  italic (also <i> / </i>)
 *     <gradient:A:B>TEXT</gradient>  per-char color interpolation
 *     <font:KEY>TEXT</font>          override font for this run
 *     <reset>               clear all styles
 *     <newline> / <br>      literal newline
 *
 *   Escape:
 *     \< → literal <
 *     \\ → literal \
 *
 *   Style scoping follows container semantics: tags push a child style that
 *   inherits the parent; any recognized closing tag returns to the parent.
 *   Every span carries its full style tuple (color RGB + bold + italic + font).
 */
public final class MiniMessageParser {
    private MiniMessageParser() {}

    /** One stylized text run. */
    public record Span(String text, int rgb, boolean bold, boolean italic, String font) {
        /**
         * Spans built this way carry a null font, the same value the root frame holds when no font
         * tag is open.
         */
        public Span(String text, int rgb, boolean bold, boolean italic) {
            this(text, rgb, bold, italic, null);
        }
    }

    /**
     * One style level on the parse stack. rgb is -1 when no color is set, and gradStart and
     * gradEnd are both -1 unless a gradient is open, in which case flush colors each code point
     * itself. Opening tags copy the parent's fields, so nested styles inherit.
     */
    private record StyleFrame(String tag, int rgb, boolean bold, boolean italic, int gradStart, int gradEnd, String font) {}

    /**
     * Keys are lowercase, and callers always lowercase the tag before lookup, so <RED> and <red>
     * resolve alike.
     */
    private static final Map<String, Integer> NAMED_COLORS = Map.ofEntries(
            Map.entry("black",        0x000000),
            Map.entry("dark_blue",    0x0000AA),
            Map.entry("dark_green",   0x00AA00),
            Map.entry("dark_aqua",    0x00AAAA),
            Map.entry("dark_red",     0xAA0000),
            Map.entry("dark_purple",  0xAA00AA),
            Map.entry("gold",         0xFFAA00),
            Map.entry("gray",         0xAAAAAA),
            Map.entry("grey",         0xAAAAAA),
            Map.entry("dark_gray",    0x555555),
            Map.entry("dark_grey",    0x555555),
            Map.entry("blue",         0x5555FF),
            Map.entry("green",        0x55FF55),
            Map.entry("aqua",         0x55FFFF),
            Map.entry("red",          0xFF5555),
            Map.entry("light_purple", 0xFF55FF),
            Map.entry("yellow",       0xFFFF55),
            Map.entry("white",        0xFFFFFF));

    /** Escape a plain string so it can be embedded as MiniMessage source without further processing (\< and \\). */
    public static String escape(String text) {
        if (text == null || text.isEmpty()) return "";
        // Backslashes must be doubled before < is escaped; in the other order, the backslash added
        // in front of < would itself be doubled. Example: a<b\c becomes a\<b\\c, which parse reads
        // back as a<b\c.
        return text.replace("\\", "\\\\").replace("<", "\\<");
    }

    /** Strip all recognized tags + escapes, returning the visible text. */
    public static String plainText(String miniMessage) {
        if (miniMessage == null || miniMessage.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(miniMessage.length());
        for (Span span : parse(miniMessage)) sb.append(span.text());
        return sb.toString();
    }

    public static List<Span> parse(String input) {
        if (input == null || input.isEmpty()) return List.of();

        List<Span> out = new ArrayList<>();
        Deque<StyleFrame> stack = new ArrayDeque<>();
        stack.push(new StyleFrame("root", -1, false, false, -1, -1, null)); // -1 = no explicit color

        StringBuilder buf = new StringBuilder();
        int i = 0;
        final int len = input.length();
        while (i < len) {
            char c = input.charAt(i);

            // escape: \< and \\
            if (c == '\\' && i + 1 < len && (input.charAt(i + 1) == '<' || input.charAt(i + 1) == '\\')) {
                // The escaped character goes straight into the buffer, so it never starts a tag
                // scan. A backslash before any other character, or at the end of the input, is
                // kept as ordinary text.
                buf.append(input.charAt(i + 1));
                i += 2;
                continue;
            }

            // start of a tag?
            if (c == '<') {
                // Only the first > after the < is considered, so a tag cannot contain >. A < with
                // no later > is kept literally.
                int close = input.indexOf('>', i + 1);
                // This check rejects the empty <>, which stays as literal text.
                if (close > i + 1) {
                    // Surrounding spaces are trimmed, so < bold > still counts as a tag.
                    String rawTag = input.substring(i + 1, close).trim();
                    // Only recognized tags are consumed; anything else stays literal text.
                    if (isRecognizedTag(rawTag)) {
                        String lowerTag = rawTag.toLowerCase(Locale.ROOT);
                        if (lowerTag.equals("newline") || lowerTag.equals("br")) {
                            // Newlines are not flushed. They join the current run and take its
                            // style, including a gradient color.
                            buf.append('\n');
                        } else {
                            // Flushing before the stack changes gives the buffered text the style
                            // that was active while it was read.
                            flush(out, buf, stack.peek());
                            applyTag(stack, rawTag);
                        }
                        i = close + 1;
                        continue;
                    }
                }
            }
            buf.append(c);
            i++;
        }
        // Emits the trailing text. Unclosed tags need no closing; their style simply applies to
        // the rest of the input.
        flush(out, buf, stack.peek());
        return out;
    }

    private static boolean isRecognizedTag(String rawTag) {
        if (rawTag.isEmpty()) return false;
        if (rawTag.startsWith("/")) {
            String closing = rawTag.substring(1).toLowerCase(Locale.ROOT);
            // Any closing form of a style or color name is accepted, and it does not have to match
            // the open tag. </#anything> counts regardless of its length.
            return closing.equals("bold") || closing.equals("b") || closing.equals("italic") || closing.equals("i") || closing.equals("gradient") || closing.equals("font") || closing.equals("reset") || closing.startsWith("#") || NAMED_COLORS.containsKey(closing);
        }
        String lower = rawTag.toLowerCase(Locale.ROOT);
        if (lower.equals("bold") || lower.equals("b") || lower.equals("italic") || lower.equals("i")
                || lower.equals("reset") || lower.equals("newline") || lower.equals("br")) return true;
        if (lower.startsWith("gradient:") || lower.startsWith("font:")) return true;
        // A hex tag needs exactly # plus six hex digits, so <#fff> is not a tag and stays as text.
        if (lower.startsWith("#") && lower.length() == 7) return parseHex(lower) >= 0;
        return NAMED_COLORS.containsKey(lower);
    }

    private static void applyTag(Deque<StyleFrame> stack, String rawTag) {
        StyleFrame cur = stack.peek();
        String lower = rawTag.toLowerCase(Locale.ROOT);
        if (lower.equals("reset")) {
            // Reset discards all open frames and starts again from a fresh root, so later closing
            // tags find nothing to pop.
            stack.clear();
            stack.push(new StyleFrame("root", -1, false, false, -1, -1, null));
            return;
        }
        if (lower.equals("newline") || lower.equals("br")) return; // handled by the parser as a literal newline

        // close tag
        if (lower.startsWith("/")) {
            // A closing tag pops whatever frame is on top, whatever its label. The root frame is
            // kept, so stray closers at top level are ignored.
            if (stack.size() > 1) stack.pop();
            return;
        }

        // open tag (push child style; children inherit fields they don't override)
        if (lower.equals("bold") || lower.equals("b")) {
            stack.push(new StyleFrame("bold", cur.rgb(), true, cur.italic(), cur.gradStart(), cur.gradEnd(), cur.font()));
        } else if (lower.equals("italic") || lower.equals("i")) {
            stack.push(new StyleFrame("italic", cur.rgb(), cur.bold(), true, cur.gradStart(), cur.gradEnd(), cur.font()));
        } else if (lower.startsWith("font:")) {
            String fontKey = rawTag.substring("font:".length()).trim();
            // The font key keeps its original case because it is cut from rawTag. An empty key
            // keeps the parent's font.
            stack.push(new StyleFrame("font", cur.rgb(), cur.bold(), cur.italic(), cur.gradStart(), cur.gradEnd(), fontKey.isEmpty() ? cur.font() : fontKey));
        } else if (lower.startsWith("gradient:")) {
            // Tokens come from the lowercased tag, and only the first and last are used, so
            // <gradient:red:green:blue> goes from red to blue. Missing or unparsable ends fall
            // back to 0xFFB703 and 0xFB8500; for example, <gradient:> splits into [""] and gets
            // both defaults.
            String[] parts = lower.substring("gradient:".length()).split(":");
            int c1 = parts.length >= 1 ? parseColorToken(parts[0]) : 0xFFB703;
            int c2 = parts.length >= 2 ? parseColorToken(parts[parts.length - 1]) : 0xFB8500;
            // The frame's rgb is the start color, which flush uses when a run has a single code
            // point.
            stack.push(new StyleFrame("gradient", c1 >= 0 ? c1 : 0xFFB703, cur.bold(), cur.italic(), c1 >= 0 ? c1 : 0xFFB703, c2 >= 0 ? c2 : 0xFB8500, cur.font()));
        } else {
            int color = parseColorToken(lower);
            // A color tag clears gradStart and gradEnd, so a solid color inside a gradient
            // overrides it.
            if (color >= 0) stack.push(new StyleFrame(lower, color, cur.bold(), cur.italic(), -1, -1, cur.font()));
        }
    }

    private static void flush(List<Span> out, StringBuilder buf, StyleFrame style) {
        if (buf.isEmpty()) return;
        String text = buf.toString();
        buf.setLength(0);

        if (style.gradStart() >= 0 && style.gradEnd() >= 0) {
            // Interpolation works on code points so surrogate pairs stay whole. Each flushed run
            // spans the full gradient on its own, so text split by an inner tag restarts at the
            // start color.
            int[] codePoints = text.codePoints().toArray();
            int n = codePoints.length;
            if (n <= 1) {
                out.add(new Span(text, style.rgb(), style.bold(), style.italic(), style.font()));
                return;
            }
            int r1 = (style.gradStart() >> 16) & 0xff;
            int g1 = (style.gradStart() >> 8)  & 0xff;
            int b1 = style.gradStart() & 0xff;
            int r2 = (style.gradEnd() >> 16) & 0xff;
            int g2 = (style.gradEnd() >> 8)  & 0xff;
            int b2 = style.gradEnd() & 0xff;
            for (int i = 0; i < n; i++) {
                // t runs from 0 at the first code point to 1 at the last. Example: #000000 to
                // #ffffff over abc gives t of 0, 0.5 and 1, and red channels of 0, 128 (127.5
                // rounded) and 255, so the colors are 0x000000, 0x808080 and 0xFFFFFF.
                float t = (float) i / (n - 1);
                int r = Math.round(r1 + (r2 - r1) * t);
                int g = Math.round(g1 + (g2 - g1) * t);
                int b = Math.round(b1 + (b2 - b1) * t);
                out.add(new Span(Character.toString(codePoints[i]), (r << 16) | (g << 8) | b, style.bold(), style.italic(), style.font()));
            }
            return;
        }
        // A non-gradient run stays one span, and its rgb is -1 when no color tag is open.
        out.add(new Span(text, style.rgb(), style.bold(), style.italic(), style.font()));
    }

    private static int parseColorToken(String token) {
        if (token.startsWith("#")) return parseHex(token);
        Integer named = NAMED_COLORS.get(token);
        // -1 signals an unknown name, and every caller tests for a negative result.
        return named != null ? named : -1;
    }

    private static int parseHex(String hex) {
        if (hex.length() == 7 && hex.charAt(0) == '#') {
            // Masking to 24 bits keeps the result non-negative, so -1 stays free as the failure
            // marker.
            try { return Integer.parseInt(hex.substring(1), 16) & 0xffffff; }
            catch (NumberFormatException ignored) { return -1; }
        }
        return -1;
    }
}
