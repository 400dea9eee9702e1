/*
 * Part of the Paper server stand-in: what one player is shown, as plain text lines. Chat parts
 * that carry a click event get a number ("[#3]") that the console or a test can click. The action
 * bar, tab list and boss bars print only when their text changes. In console mode (echo) each
 * line is printed as "<player> | <line>"; otherwise drain() hands the lines over and forgets them.
 */
package io.github.drarevex.gamecraft.stubs.paper;

import io.github.drarevex.gamecraft.stubs.paper.dialog.DialogConsole;
import io.papermc.paper.dialog.Dialog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.flattener.FlattenerListener;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class View {
    /** Console mode: print each line as it is shown. */
    public static volatile boolean echo;

    private final String name;
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();
    private final List<ClickEvent> links = new ArrayList<>();
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final Map<BossBar, BossBar.Listener> bars = new ConcurrentHashMap<>();
    private volatile DialogLike dialog;

    public View(String name) { this.name = name; }

    public List<String> drain() {
        List<String> out = new ArrayList<>();
        for (String l; (l = lines.poll()) != null; ) out.add(l);
        return out;
    }

    public void line(String text) {
        for (String l : text.split("\n", -1)) {
            if (echo) System.out.println(name + " | " + l);
            else lines.add(l);
        }
    }

    public void show(String prefix, Component component) { line(prefix + render(component)); }

    /** A shown state (action bar, tab list, boss bar): printed only when it differs from the last one. */
    public void state(String what, Component component) { state(what, what, component); }

    private void state(String key, String what, Component component) {
        String text = render(component);
        if (!text.equals(states.put(key, text))) line("[" + what + "] " + text);
    }

    /** Plain text, with "[#n]" after each part that has a click event ("[#n: hover text]" when the part shows no letters, e.g. glyphs). */
    public String render(Component component) {
        StringBuilder sb = new StringBuilder();
        ComponentFlattener.basic().flatten(component, new FlattenerListener() {
            private final List<Integer> starts = new ArrayList<>();

            @Override public void pushStyle(Style style) { starts.add(sb.length()); }

            @Override public void component(String text) { sb.append(text); }

            @Override
            public void popStyle(Style style) {
                int start = starts.remove(starts.size() - 1);
                if (style.clickEvent() == null) return;
                boolean blank = sb.substring(start).codePoints().noneMatch(Character::isLetterOrDigit);
                synchronized (links) {
                    links.add(style.clickEvent());
                    sb.append(" [#").append(links.size());
                }
                if (blank && style.hoverEvent() != null && style.hoverEvent().value() instanceof Component hover) {
                    sb.append(": ").append(PlainTextComponentSerializer.plainText().serialize(hover).replace('\n', ' '));
                }
                sb.append(']');
            }
        });
        return sb.toString();
    }

    /** The click event numbered n, or null. */
    public ClickEvent link(int n) {
        synchronized (links) {
            return n >= 1 && n <= links.size() ? links.get(n - 1) : null;
        }
    }

    public void showBossBar(BossBar bar) {
        String key = "boss bar " + System.identityHashCode(bar);
        BossBar.Listener listener = new BossBar.Listener() {
            @Override public void bossBarNameChanged(BossBar b, Component o, Component n) { print(b); }

            @Override public void bossBarProgressChanged(BossBar b, float o, float n) { print(b); }

            @Override public void bossBarColorChanged(BossBar b, BossBar.Color o, BossBar.Color n) { print(b); }

            private void print(BossBar b) {
                state(key, "boss bar", b.name().append(Component.text(" (" + Math.round(b.progress() * 100) + "%, " + b.color() + ")")));
            }
        };
        if (bars.putIfAbsent(bar, listener) != null) return;
        bar.addListener(listener);
        listener.bossBarNameChanged(bar, bar.name(), bar.name());
    }

    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bars.remove(bar);
        if (listener == null) return;
        bar.removeListener(listener);
        states.remove("boss bar " + System.identityHashCode(bar));
        line("[boss bar hidden] " + render(bar.name()));
    }

    public void showDialog(DialogLike shown) {
        dialog = shown;
        for (String l : DialogConsole.render((Dialog) shown, this::render)) line("[dialog] " + l);
    }

    public void closeDialog() {
        if (dialog == null) return;
        dialog = null;
        line("[dialog closed]");
    }

    public DialogLike dialog() { return dialog; }

    public void pluginMessage(String channel, byte[] message) {
        String text;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            text = in.readUTF();
            if (in.available() > 0) throw new IOException("trailing bytes");
        } catch (IOException e) {
            text = new String(message, StandardCharsets.UTF_8);
        }
        line("[plugin message to proxy on " + channel + "] " + text);
    }
}
