/*
 * Stand-in for JDA's embed builder.
 */
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

import java.awt.Color;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects embed parts and copies them into a MessageEmbed; unlike JDA, no title or total length
 * is checked, and an empty embed builds instead of throwing.
 */
public final class EmbedBuilder {
    private String title;
    private CharSequence description = "";
    private Color color;
    private final List<MessageEmbed.Field> fields = new ArrayList<>();
    private String footer;

    public EmbedBuilder setTitle(String value) { title = value; return this; }

    public EmbedBuilder setDescription(CharSequence value) { description = value; return this; }

    public EmbedBuilder setColor(Color value) { color = value; return this; }

    public EmbedBuilder addField(String name, String value, boolean inline) {
        fields.add(new MessageEmbed.Field(name, value, inline));
        return this;
    }

    public EmbedBuilder setFooter(String value) { footer = value; return this; }

    /** A Discord client shows the time itself; the text form leaves it out. */
    public EmbedBuilder setTimestamp(TemporalAccessor value) { return this; }

    public MessageEmbed build() { return new MessageEmbed(title, description.toString(), color, List.copyOf(fields), footer); }
}
