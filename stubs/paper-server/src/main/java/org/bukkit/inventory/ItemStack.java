/*
 * Stand-in for Bukkit's ItemStack: a material, an amount and the data components set on it.
 */
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.item.ItemLore;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;

public class ItemStack {
    private final Material type;
    /**
     * Fixed and unreadable here, unlike Bukkit's getAmount and setAmount.
     */
    private final int amount;
    private final Map<DataComponentType, Object> data = new LinkedHashMap<>();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack of(Material type) { return new ItemStack(type, 1); }

    public Material getType() { return type; }

    public <T> void setData(DataComponentType.Valued<T> type, T value) { data.put(type, value); }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) { return (T) data.get(type); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(amount + "x " + type);
        data.forEach((k, v) -> sb.append(' ').append(k.key().value()).append('=').append(v instanceof Component c ? plain(c)
                : v instanceof ItemLore lore ? lore.lines().stream().map(ItemStack::plain).toList() : v));
        return sb.toString();
    }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }
}
