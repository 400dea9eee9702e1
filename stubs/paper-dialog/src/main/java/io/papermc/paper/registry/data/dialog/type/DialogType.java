/*
 * Stand-in for Paper's DialogType (GameCraft stubs/paper-dialog): the buttons of a dialog. A notice
 * has one button, a confirmation a yes and a no button, a multi-action dialog a list of buttons laid
 * out in columns plus an optional exit button.
 */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public sealed interface DialogType permits DialogType.Notice, DialogType.Confirmation, DialogType.MultiAction {

    /** The buttons in the order a player numbers them from 1: for a multi-action dialog the exit button comes last. */
    List<ActionButton> buttons();

    static Notice notice(ActionButton action) { return new Notice(action); }

    static Confirmation confirmation(ActionButton yes, ActionButton no) { return new Confirmation(yes, no); }

    static MultiActionBuilder multiAction(List<ActionButton> actions) { return new MultiActionBuilder(actions); }

    record Notice(ActionButton action) implements DialogType {
        public Notice {
            Objects.requireNonNull(action, "action");
        }

        public List<ActionButton> buttons() { return List.of(action); }
    }

    record Confirmation(ActionButton yes, ActionButton no) implements DialogType {
        public Confirmation {
            Objects.requireNonNull(yes, "yes");
            Objects.requireNonNull(no, "no");
        }

        public List<ActionButton> buttons() { return List.of(yes, no); }
    }

    record MultiAction(List<ActionButton> actions, int columns, ActionButton exitAction) implements DialogType {
        public MultiAction {
            actions = List.copyOf(actions);
            if (columns < 1) throw new IllegalArgumentException("columns must be positive: " + columns);
        }

        public List<ActionButton> buttons() {
            List<ActionButton> all = new ArrayList<>(actions);
            if (exitAction != null) all.add(exitAction);
            return all;
        }
    }

    final class MultiActionBuilder {
        private final List<ActionButton> actions;
        private int columns = 2;
        private ActionButton exitAction;

        private MultiActionBuilder(List<ActionButton> actions) {
            this.actions = actions;
        }

        public MultiActionBuilder columns(int value) { columns = value; return this; }
        public MultiActionBuilder exitAction(ActionButton value) { exitAction = value; return this; }
        public MultiAction build() { return new MultiAction(actions, columns, exitAction); }
    }
}
