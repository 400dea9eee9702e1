/*
 * Stand-in for Paper's DialogAction (GameCraft stubs/paper-dialog): what a button does. customClick
 * runs a callback on the server, at most options.uses() times (unless unlimited) and within
 * options.lifetime() of its creation; staticAction hands the client a click event (run a command,
 * open a URL, a click callback ...).
 */
package io.papermc.paper.registry.data.dialog.action;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

public sealed interface DialogAction permits DialogAction.CustomClickAction, DialogAction.StaticAction {

    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    static StaticAction staticAction(ClickEvent value) {
        return new StaticAction(value);
    }

    record StaticAction(ClickEvent value) implements DialogAction {
        public StaticAction {
            Objects.requireNonNull(value, "value");
        }
    }

    final class CustomClickAction implements DialogAction {
        private final DialogActionCallback callback;
        private final ClickCallback.Options options;
        private final Instant created = Instant.now();
        private final AtomicInteger used = new AtomicInteger();

        CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) {
            this.callback = Objects.requireNonNull(callback, "callback");
            this.options = Objects.requireNonNull(options, "options");
        }

        public DialogActionCallback callback() { return callback; }
        public ClickCallback.Options options() { return options; }

        /** Counts one use; false when the uses are spent or the lifetime is over. */
        public boolean tryUse() {
            if (Instant.now().isAfter(created.plus(options.lifetime()))) return false;
            int uses = options.uses();
            return uses == ClickCallback.UNLIMITED_USES || used.incrementAndGet() <= uses;
        }
    }
}
