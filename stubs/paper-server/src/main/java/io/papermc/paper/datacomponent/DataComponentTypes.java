/*
 * Stand-in for Paper's data component types: only those the plugin sets.
 */
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ItemLore;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

/**
 * Only three types exist here, while Paper's DataComponentTypes declares many more, such as
 * CUSTOM_NAME.
 */
public final class DataComponentTypes {
    public static final DataComponentType.Valued<Key> ITEM_MODEL = new DataComponentType.Valued<>(Key.key("minecraft", "item_model"));
    public static final DataComponentType.Valued<Component> ITEM_NAME = new DataComponentType.Valued<>(Key.key("minecraft", "item_name"));
    public static final DataComponentType.Valued<ItemLore> LORE = new DataComponentType.Valued<>(Key.key("minecraft", "lore"));

    private DataComponentTypes() {}
}
