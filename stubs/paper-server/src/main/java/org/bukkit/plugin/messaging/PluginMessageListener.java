/*
 * Stand-in for Bukkit's plugin message listener: receives messages on a registered incoming channel.
 */
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
