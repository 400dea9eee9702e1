/*
 * Stand-in for JDA (as shaded into DiscordSRV): the bot's view of the Discord server's text
 * channels.
 */
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.Collection;
import java.util.Map;

public final class JDA {
    private final Map<String, TextChannel> byId;

    public JDA(Map<String, TextChannel> byId) { this.byId = byId; }

    public TextChannel getTextChannelById(String id) { return byId.get(id); }

    public Collection<TextChannel> textChannels() { return byId.values(); }
}
