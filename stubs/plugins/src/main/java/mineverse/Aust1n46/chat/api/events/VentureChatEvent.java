/*
 * Stand-in for VentureChat's chat event: fired for each message before it is delivered; the
 * players left in getRecipients() get it.
 */
package mineverse.Aust1n46.chat.api.events;

import java.util.Set;

import mineverse.Aust1n46.chat.api.MineverseChatPlayer;
import mineverse.Aust1n46.chat.channel.ChatChannel;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public final class VentureChatEvent extends Event {
    private final MineverseChatPlayer sender;
    private final ChatChannel channel;
    private final String chat;
    private final Set<Player> recipients;

    public VentureChatEvent(MineverseChatPlayer sender, ChatChannel channel, String chat, Set<Player> recipients) {
        super(true);
        this.sender = sender;
        this.channel = channel;
        this.chat = chat;
        this.recipients = recipients;
    }

    public MineverseChatPlayer getMineverseChatPlayer() { return sender; }

    public ChatChannel getChannel() { return channel; }

    public String getChat() { return chat; }

    public Set<Player> getRecipients() { return recipients; }
}
