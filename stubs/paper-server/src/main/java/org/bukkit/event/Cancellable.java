/*
 * Stand-in for Bukkit's cancellable event contract.
 */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
