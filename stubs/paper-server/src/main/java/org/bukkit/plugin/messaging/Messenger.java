/*
 * Stand-in for Bukkit's messenger: which plugin may send on which channel, and who listens on
 * incoming channels. dispatchIncomingMessage hands a message that arrived over a player's connection
 * to every listener of its channel.
 */
package org.bukkit.plugin.messaging;

import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    private record Outgoing(Plugin plugin, String channel) {}

    private final CopyOnWriteArrayList<Incoming> incoming = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Outgoing> outgoing = new CopyOnWriteArrayList<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.addIfAbsent(new Outgoing(plugin, channel)); }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.remove(new Outgoing(plugin, channel)); }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.contains(new Outgoing(plugin, channel)); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.addIfAbsent(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, channel, listener));
    }

    public void unregisterAll(Plugin plugin) {
        incoming.removeIf(i -> i.plugin() == plugin);
        outgoing.removeIf(o -> o.plugin() == plugin);
    }

    /** Stand-in only: a message arrived from the proxy over this player's connection; returns the listeners reached. */
    public int dispatchIncomingMessage(Player player, String channel, byte[] message) {
        int reached = 0;
        for (Incoming i : incoming) {
            if (i.channel().equals(channel) && i.plugin().isEnabled()) {
                i.listener().onPluginMessageReceived(channel, player, message);
                reached++;
            }
        }
        return reached;
    }
}
