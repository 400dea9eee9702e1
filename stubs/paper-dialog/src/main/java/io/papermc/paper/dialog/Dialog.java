/*
 * Stand-in for Paper's Dialog (GameCraft stubs/paper-dialog): a dialog made of its base (title,
 * body, inputs) and its type (buttons), shown with Audience#showDialog. Built as the callers do:
 * Dialog.create(factory -> factory.empty().base(...).type(...)).
 */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public record Dialog(DialogBase base, DialogType type) implements DialogLike {
    public Dialog {
        Objects.requireNonNull(base, "base");
        Objects.requireNonNull(type, "type");
    }

    public static Dialog create(Consumer<Builder> value) {
        Builder builder = new Builder();
        value.accept(builder);
        return new Dialog(builder.base, builder.type);
    }

    /** Filled by the consumer given to create. */
    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        private Builder() { }

        /** Starts from nothing set. */
        public Builder empty() {
            base = null;
            type = null;
            return this;
        }

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
