/*
 * Stand-in for Bukkit's interact event: a player clicked a block or the air with its main hand,
 * holding an item (or nothing).
 */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clicked;
    private boolean cancelled;

    private final ItemStack item;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked) {
        super(player);
        this.action = action;
        this.item = item;
        this.clicked = clicked;
    }

    public ItemStack getItem() { return item; }

    public EquipmentSlot getHand() { return EquipmentSlot.HAND; }

    public Action getAction() { return action; }

    public Block getClickedBlock() { return clicked; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
