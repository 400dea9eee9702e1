/*
 * Stand-in for the VentureChat plugin: chat channels from plugins/VentureChat/config.yml
 * (channels: [global, match], the first is where every player starts). It takes over chat a
 * message that no one cancelled: fires VentureChatEvent with the players listening to the sender's
 * current channel as recipients, then sends "[channel] <name> text" to those still listed.
 */
package mineverse.Aust1n46.chat;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import mineverse.Aust1n46.chat.api.MineverseChatAPI;
import mineverse.Aust1n46.chat.api.MineverseChatPlayer;
import mineverse.Aust1n46.chat.api.events.VentureChatEvent;
import mineverse.Aust1n46.chat.channel.ChatChannel;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class VentureChat extends JavaPlugin implements Listener {
    @Override
    public void onEnable() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        config.getStringList("channels").forEach(ChatChannel::register);
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        event.setCancelled(true);
        MineverseChatPlayer sender = MineverseChatAPI.getOnlineMineverseChatPlayer(event.getPlayer());
        ChatChannel channel = sender.getCurrentChannel();
        if (channel == null) return;
        Set<Player> recipients = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (MineverseChatAPI.getOnlineMineverseChatPlayer(p).isListening(channel.getName())) recipients.add(p);
        }
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        Bukkit.getPluginManager().callEvent(new VentureChatEvent(sender, channel, text, recipients));
        Component line = Component.text("[" + channel.getName() + "] <" + event.getPlayer().getName() + "> " + text);
        recipients.forEach(p -> p.sendMessage(line));
    }
}
