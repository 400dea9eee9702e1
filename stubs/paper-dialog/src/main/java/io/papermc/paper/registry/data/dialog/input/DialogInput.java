/*
 * Stand-in for Paper's DialogInput (GameCraft stubs/paper-dialog): a dialog input field, by key:
 * text, a true/false toggle, a number range slider, or one option of a list
 * (SingleOptionDialogInput).
 */
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * Each static factory returns a builder that holds the key and label, and its optional settings
 * start at defaults: width 200, an empty initial text, a toggle that starts off, and no slider
 * step or initial value. Nothing is checked until build(), where the record constructor rejects a
 * blank or null key, a null label, a null initial text, an end below start or an initial value
 * outside start..end.
 */
public sealed interface DialogInput
        permits DialogInput.TextInput, DialogInput.BoolInput, DialogInput.NumberRangeInput, SingleOptionDialogInput {

    String key();

    Component label();

    static TextBuilder text(String key, Component label) { return new TextBuilder(key, label); }

    static BoolBuilder bool(String key, Component label) { return new BoolBuilder(key, label); }

    static NumberRangeBuilder numberRange(String key, Component label, float start, float end) {
        return new NumberRangeBuilder(key, label, start, end);
    }

    static SingleOptionDialogInput.Builder singleOption(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
        return new SingleOptionDialogInput.Builder(key, label, entries);
    }

    /** Checks the two parts every input has. */
    static void check(String key, Component label) {
        if (key == null || key.isBlank()) throw new IllegalArgumentException("input key must not be blank");
        Objects.requireNonNull(label, "label");
    }

    record TextInput(String key, Component label, int width, String initial) implements DialogInput {
        public TextInput {
            DialogInput.check(key, label);
            Objects.requireNonNull(initial, "initial");
        }
    }

    record BoolInput(String key, Component label, boolean initial) implements DialogInput {
        public BoolInput {
            DialogInput.check(key, label);
        }
    }

    /** initial null means the slider starts at start. */
    record NumberRangeInput(String key, Component label, int width, float start, float end, Float step, Float initial)
            implements DialogInput {
        public NumberRangeInput {
            DialogInput.check(key, label);
            if (end < start) throw new IllegalArgumentException("end " + end + " is below start " + start);
            if (initial != null && (initial < start || initial > end)) {
                throw new IllegalArgumentException("initial " + initial + " is outside " + start + ".." + end);
            }
        }
    }

    final class TextBuilder {
        private final String key;
        private final Component label;
        private int width = 200;
        private String initial = "";

        private TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public TextBuilder width(int value) { width = value; return this; }
        public TextBuilder initial(String value) { initial = value; return this; }
        public TextInput build() { return new TextInput(key, label, width, initial); }
    }

    final class BoolBuilder {
        private final String key;
        private final Component label;
        private boolean initial;

        private BoolBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public BoolBuilder initial(boolean value) { initial = value; return this; }
        public BoolInput build() { return new BoolInput(key, label, initial); }
    }

    final class NumberRangeBuilder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private int width = 200;
        private Float step;
        private Float initial;

        private NumberRangeBuilder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public NumberRangeBuilder width(int value) { width = value; return this; }
        public NumberRangeBuilder step(Float value) { step = value; return this; }
        public NumberRangeBuilder initial(Float value) { initial = value; return this; }
        public NumberRangeInput build() { return new NumberRangeInput(key, label, width, start, end, step, initial); }
    }
}
