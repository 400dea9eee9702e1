/*
 * Stand-in for Bukkit's player inventory: 36 slots (0-8 the hotbar) and the held hotbar slot.
 */
package org.bukkit.inventory;

import java.util.Arrays;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];
    private int held;

    public synchronized ItemStack getItem(int slot) { return slots[slot]; }

    public synchronized void setItem(int slot, ItemStack item) { slots[slot] = item; }

    /** Puts each item into the first empty slot; items that find none are dropped here. */
    public synchronized void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null) {
                    slots[i] = item;
                    break;
                }
            }
        }
    }

    public synchronized ItemStack[] getContents() { return slots.clone(); }

    public synchronized void setContents(ItemStack[] items) {
        Arrays.fill(slots, null);
        System.arraycopy(items, 0, slots, 0, Math.min(items.length, slots.length));
    }

    public synchronized void clear() { Arrays.fill(slots, null); }

    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slot must be 0-8");
        held = slot;
    }

    public ItemStack getItemInMainHand() { return getItem(held); }
}
