/*
 * Stand-in for Paper's DialogBase (GameCraft stubs/paper-dialog): a dialog's title, body parts,
 * inputs and behaviour (escape to close, pause, what happens after a button's action).
 */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * This stub has no external title, unlike Paper's DialogBase, which carries an optional
 * externalTitle.
 */
public record DialogBase(Component title, boolean canCloseWithEscape, boolean pause, DialogAfterAction afterAction,
                         List<DialogBody> body, List<DialogInput> inputs) {
    public DialogBase {
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(afterAction, "afterAction");
        body = List.copyOf(body);
        inputs = List.copyOf(inputs);
    }

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    /** CLOSE shuts the dialog after a button's action; NONE leaves it open. */
    public enum DialogAfterAction { CLOSE, NONE }

    public static final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder canCloseWithEscape(boolean value) { canCloseWithEscape = value; return this; }
        public Builder pause(boolean value) { pause = value; return this; }
        /**
         * This stub's DialogAfterAction has only CLOSE and NONE; Paper's enum also has
         * WAIT_FOR_RESPONSE.
         */
        public Builder afterAction(DialogAfterAction value) { afterAction = value; return this; }
        public Builder body(List<? extends DialogBody> value) { body = value; return this; }
        public Builder inputs(List<? extends DialogInput> value) { inputs = value; return this; }

        public DialogBase build() {
            return new DialogBase(title, canCloseWithEscape, pause, afterAction, List.copyOf(body), List.copyOf(inputs));
        }
    }
}
