/*
 * Stand-in for Paper's item lore component: the lore lines of an item.
 */
package io.papermc.paper.datacomponent.item;

import java.util.List;

import net.kyori.adventure.text.Component;

public record ItemLore(List<Component> lines) {
    public static ItemLore lore(List<Component> lines) { return new ItemLore(List.copyOf(lines)); }
}
