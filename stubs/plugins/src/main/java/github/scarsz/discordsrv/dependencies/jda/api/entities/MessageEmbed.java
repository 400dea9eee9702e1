/*
 * Stand-in for JDA's message embed; shown as text: title, description, one line per field, footer.
 */
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.awt.Color;
import java.util.List;

/**
 * Holds an embed's parts as given; unlike JDA, Field checks no name or value lengths.
 */
public record MessageEmbed(String title, String description, Color color, List<Field> fields, String footer) {
    public record Field(String name, String value, boolean inline) {}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("embed #").append(String.format("%06X", color == null ? 0 : color.getRGB() & 0xFFFFFF))
                .append(": ").append(title).append('\n').append(description);
        for (Field f : fields) sb.append('\n').append(f.name()).append(": ").append(f.value());
        if (footer != null) sb.append('\n').append(footer);
        return sb.toString();
    }
}
