/*
 * Stand-in for Paper's DialogBody (GameCraft stubs/paper-dialog): the parts of a dialog's body, a
 * plain message or an item with an optional message beside it.
 */
package io.papermc.paper.registry.data.dialog.body;

import java.util.Objects;

import net.kyori.adventure.text.Component;

public sealed interface DialogBody permits DialogBody.PlainMessage, DialogBody.Item {

    static PlainMessage plainMessage(Component contents) {
        return new PlainMessage(contents, 200);
    }

    static PlainMessage plainMessage(Component contents, int width) {
        return new PlainMessage(contents, width);
    }

    /** The item is the server's ItemStack (typed Object here so this API needs no server classes). */
    static ItemBuilder item(Object item) {
        return new ItemBuilder(item);
    }

    record PlainMessage(Component contents, int width) implements DialogBody {
        public PlainMessage {
            Objects.requireNonNull(contents, "contents");
            if (width < 1) throw new IllegalArgumentException("width must be positive: " + width);
        }
    }

    record Item(Object item, PlainMessage description, boolean showTooltip) implements DialogBody {
        public Item {
            Objects.requireNonNull(item, "item");
        }
    }

    final class ItemBuilder {
        private final Object item;
        private PlainMessage description;
        private boolean showTooltip = true;

        private ItemBuilder(Object item) {
            this.item = item;
        }

        public ItemBuilder description(PlainMessage value) { description = value; return this; }
        public ItemBuilder showTooltip(boolean value) { showTooltip = value; return this; }

        public Item build() {
            return new Item(item, description, showTooltip);
        }
    }
}
