/*
 * Stand-in for a VentureChat chat player: the channel it talks in (it is told when that changes)
 * and the channels it listens to.
 */
package mineverse.Aust1n46.chat.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mineverse.Aust1n46.chat.channel.ChatChannel;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * A new chat player talks in and listens to the first registered channel, or has no channel when
 * none is registered; switching channels also messages the player if online.
 */
public final class MineverseChatPlayer {
    private final UUID id;
    private final Set<String> listening = ConcurrentHashMap.newKeySet();
    private volatile ChatChannel current;

    MineverseChatPlayer(UUID id) {
        this.id = id;
        current = ChatChannel.getDefaultChannel();
        if (current != null) listening.add(current.getName());
    }

    public UUID getUUID() { return id; }

    public ChatChannel getCurrentChannel() { return current; }

    public void setCurrentChannel(ChatChannel channel) {
        current = channel;
        Player player = Bukkit.getPlayer(id);
        if (player != null) player.sendMessage(Component.text("[VentureChat] You are now talking in channel: " + channel.getName()));
    }

    public void addListening(String channel) { listening.add(channel); }

    public boolean isListening(String channel) { return listening.contains(channel); }
}
