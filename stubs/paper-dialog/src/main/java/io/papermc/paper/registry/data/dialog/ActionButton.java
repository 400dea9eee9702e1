/*
 * Stand-in for Paper's ActionButton (GameCraft stubs/paper-dialog): a dialog button with its label,
 * optional tooltip, width and optional action (none: the click only closes the dialog).
 */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import java.util.Objects;

import net.kyori.adventure.text.Component;

public record ActionButton(Component label, Component tooltip, int width, DialogAction action) {
    public ActionButton {
        Objects.requireNonNull(label, "label");
        if (width < 1) throw new IllegalArgumentException("width must be positive: " + width);
    }

    public static Builder builder(Component label) {
        return new Builder(label);
    }

    public static final class Builder {
        private final Component label;
        private Component tooltip;
        private int width = 150;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        public Builder tooltip(Component value) { tooltip = value; return this; }
        public Builder width(int value) { width = value; return this; }
        public Builder action(DialogAction value) { action = value; return this; }

        public ActionButton build() {
            return new ActionButton(label, tooltip, width, action);
        }
    }
}
