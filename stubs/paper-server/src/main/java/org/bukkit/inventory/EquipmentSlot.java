/*
 * Stand-in for Bukkit's equipment slots: which hand an interaction came from.
 */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
