/*
 * Stand-in for Paper's SingleOptionDialogInput (GameCraft stubs/paper-dialog): an input whose value
 * is the id of one of its option entries; the entry marked initial (else the first) is the default.
 */
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

public record SingleOptionDialogInput(String key, Component label, int width, List<OptionEntry> entries) implements DialogInput {
    public SingleOptionDialogInput {
        DialogInput.check(key, label);
        entries = List.copyOf(entries);
        if (entries.isEmpty()) throw new IllegalArgumentException("single option input '" + key + "' has no entries");
    }

    /** The id of the entry chosen when no value is given. */
    public String defaultId() {
        return entries.stream().filter(OptionEntry::initial).findFirst().orElse(entries.get(0)).id();
    }

    public record OptionEntry(String id, Component display, boolean initial) {
        public OptionEntry {
            Objects.requireNonNull(id, "id");
        }

        public static OptionEntry create(String id, Component display, boolean initial) {
            return new OptionEntry(id, display, initial);
        }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;
        private int width = 200;

        Builder(String key, Component label, List<OptionEntry> entries) {
            this.key = key;
            this.label = label;
            this.entries = entries;
        }

        public Builder width(int value) { width = value; return this; }
        public SingleOptionDialogInput build() { return new SingleOptionDialogInput(key, label, width, entries); }
    }
}
