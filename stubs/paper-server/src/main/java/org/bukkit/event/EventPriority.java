/*
 * Stand-in for Bukkit's event priorities, in the order handlers run (MONITOR last).
 */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
