/*
 * Stand-in for Paper's data component types: only those the plugin sets.
 */
package io.papermc.paper.datacomponent;

import net.kyori.adventure.key.Key;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<Key> ITEM_MODEL = new DataComponentType.Valued<>(Key.key("minecraft", "item_model"));

    private DataComponentTypes() {}
}
