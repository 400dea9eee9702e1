/*
 * Stand-in helper (GameCraft stubs/paper-dialog) for the stand-in server's console: shows a shown
 * Paper dialog as plain text and clicks its buttons.
 *
 * Entry points:
 *  - List<String> render(Dialog dialog[, Function<Component, String> bodyText]): "== <title> ==", the body lines (an item body as
 *    "[item] <description>"), one line per input "<key>: <label> (<kind>) = <default>" (kind: text, default quoted;
 *    true/false, number <start>..<end> [step s], one of <id>=<label>|...), then the buttons as
 *    "[1] <label>", numbered from 1 in DialogType#buttons order (a multi-action exit button last).
 *  - Click click(Dialog dialog, int button, Map<String,String> inputs, Audience audience): clicks
 *    button number `button` with the typed input values by key (an input not given takes its
 *    default). A custom-click action runs its callback here with a DialogResponseView over the
 *    values; a static action's ClickEvent is returned for the caller to carry out (Click#command()
 *    is the command string of a run_command event, to run as the player; a click callback event is
 *    the server's to run). Click#close() tells whether the dialog closes (after-action CLOSE, or a
 *    button without action). Throws IllegalArgumentException for an unknown button number, input
 *    key or bad value, IllegalStateException when a callback's uses or lifetime are spent.
 */
package io.github.drarevex.gamecraft.stubs.paper.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.flattener.ComponentFlattener;

public final class DialogConsole {
    private DialogConsole() { }

    /** What a click leaves to the caller: a static action's event (or null) and whether the dialog closes. */
    public record Click(ClickEvent event, boolean close) {
        /** The command of a run_command event (as written, e.g. "/gc forfeit"), else null. */
        public String command() {
            return event != null && event.action() == ClickEvent.Action.RUN_COMMAND
                    && event.payload() instanceof ClickEvent.Payload.Text text ? text.value() : null;
        }
    }

    public static String plain(Component component) {
        StringBuilder out = new StringBuilder();
        ComponentFlattener.basic().flatten(component, out::append);
        return out.toString();
    }

    public static List<String> render(Dialog dialog) { return render(dialog, DialogConsole::plain); }

    /** As render(dialog), with the body text turned to text by bodyText (e.g. to number its click events). */
    public static List<String> render(Dialog dialog, Function<Component, String> bodyText) {
        List<String> lines = new ArrayList<>();
        DialogBase base = dialog.base();
        lines.add("== " + plain(base.title()) + " ==");
        for (DialogBody body : base.body()) {
            String text = switch (body) {
                case DialogBody.PlainMessage message -> bodyText.apply(message.contents());
                case DialogBody.Item item -> "[item]" + (item.description() == null ? "" : " " + plain(item.description().contents()));
            };
            lines.addAll(List.of(text.split("\n", -1)));
        }
        for (DialogInput input : base.inputs()) {
            String kind = switch (input) {
                case DialogInput.TextInput text -> "text";
                case DialogInput.BoolInput bool -> "true/false";
                case DialogInput.NumberRangeInput range -> "number " + number(range.start()) + ".." + number(range.end())
                        + (range.step() == null ? "" : " step " + number(range.step()));
                case SingleOptionDialogInput options -> "one of " + options.entries().stream()
                        .map(e -> e.id() + "=" + (e.display() == null ? e.id() : plain(e.display())))
                        .collect(Collectors.joining("|"));
            };
            Object initial = defaultValue(input);
            lines.add(input.key() + ": " + plain(input.label()) + " (" + kind + ") = "
                    + (initial instanceof Float f ? number(f) : input instanceof DialogInput.TextInput ? "\"" + initial + "\"" : initial));
        }
        List<ActionButton> buttons = dialog.type().buttons();
        for (int i = 0; i < buttons.size(); i++) {
            lines.add("[" + (i + 1) + "] " + plain(buttons.get(i).label()));
        }
        return lines;
    }

    public static Click click(Dialog dialog, int button, Map<String, String> inputs, Audience audience) {
        List<ActionButton> buttons = dialog.type().buttons();
        if (button < 1 || button > buttons.size()) {
            throw new IllegalArgumentException("No button " + button + " (1.." + buttons.size() + ")");
        }
        Map<String, Object> values = values(dialog.base().inputs(), inputs);
        DialogAction action = buttons.get(button - 1).action();
        boolean close = action == null || dialog.base().afterAction() == DialogBase.DialogAfterAction.CLOSE;
        if (action instanceof DialogAction.StaticAction fixed) return new Click(fixed.value(), close);
        if (action instanceof DialogAction.CustomClickAction custom) {
            if (!custom.tryUse()) throw new IllegalStateException("This button can no longer be used");
            custom.callback().accept(new Response(values), audience);
        }
        return new Click(null, close);
    }

    private record Response(Map<String, Object> values) implements DialogResponseView {
        public String getText(String key) { return values.get(key) instanceof String s ? s : null; }
        public Boolean getBoolean(String key) { return values.get(key) instanceof Boolean b ? b : null; }
        public Float getFloat(String key) { return values.get(key) instanceof Float f ? f : null; }
    }

    private static Map<String, Object> values(List<DialogInput> fields, Map<String, String> typed) {
        Map<String, Object> values = new HashMap<>();
        for (DialogInput input : fields) {
            String raw = typed.get(input.key());
            values.put(input.key(), raw == null ? defaultValue(input) : parse(input, raw));
        }
        for (String key : typed.keySet()) {
            if (!values.containsKey(key)) throw new IllegalArgumentException("This dialog has no input '" + key + "'");
        }
        return values;
    }

    private static Object defaultValue(DialogInput input) {
        return switch (input) {
            case DialogInput.TextInput text -> text.initial();
            case DialogInput.BoolInput bool -> bool.initial();
            case DialogInput.NumberRangeInput range -> range.initial() != null ? range.initial() : range.start();
            case SingleOptionDialogInput options -> options.defaultId();
        };
    }

    private static Object parse(DialogInput input, String raw) {
        String bad = "Bad value for '" + input.key() + "': " + raw;
        switch (input) {
            case DialogInput.TextInput text -> {
                return raw;
            }
            case DialogInput.BoolInput bool -> {
                return switch (raw.toLowerCase(Locale.ROOT)) {
                    case "true", "yes", "on" -> true;
                    case "false", "no", "off" -> false;
                    default -> throw new IllegalArgumentException(bad + " (true/false)");
                };
            }
            case DialogInput.NumberRangeInput range -> {
                float value;
                try {
                    value = Float.parseFloat(raw);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(bad);
                }
                if (value < range.start() || value > range.end()) {
                    throw new IllegalArgumentException(bad + " (" + number(range.start()) + ".." + number(range.end()) + ")");
                }
                return value;
            }
            case SingleOptionDialogInput options -> {
                if (options.entries().stream().noneMatch(e -> e.id().equals(raw))) throw new IllegalArgumentException(bad);
                return raw;
            }
        }
    }

    private static String number(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
