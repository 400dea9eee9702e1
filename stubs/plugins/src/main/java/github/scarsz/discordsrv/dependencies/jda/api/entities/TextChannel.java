/*
 * Stand-in for JDA's text channel: a message or embed sent to it is posted when its action is
 * queued; posting prints it on the console as "[Discord #name] ...".
 */
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

import java.util.logging.Logger;

public final class TextChannel {
    private final String id;
    private final String name;
    private final Logger log;

    public TextChannel(String id, String name, Logger log) {
        this.id = id;
        this.name = name;
        this.log = log;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public MessageAction sendMessage(CharSequence text) { return new MessageAction(() -> post(text.toString())); }

    public MessageAction sendMessageEmbeds(MessageEmbed embed, MessageEmbed... more) {
        return new MessageAction(() -> {
            post(embed.toString());
            for (MessageEmbed e : more) post(e.toString());
        });
    }

    private void post(String text) { log.info("[Discord #" + name + "] " + text); }
}
