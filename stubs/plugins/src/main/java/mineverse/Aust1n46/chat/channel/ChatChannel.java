/*
 * Stand-in for a VentureChat channel: the channels configured, by name; the first is the default.
 */
package mineverse.Aust1n46.chat.channel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ChatChannel {
    private static final Map<String, ChatChannel> CHANNELS = new LinkedHashMap<>();
    private final String name;

    private ChatChannel(String name) { this.name = name; }

    public static synchronized void register(String name) { CHANNELS.putIfAbsent(name.toLowerCase(), new ChatChannel(name)); }

    public static synchronized ChatChannel getChannel(String name) { return CHANNELS.get(name.toLowerCase()); }

    public static synchronized ChatChannel getDefaultChannel() { return CHANNELS.values().stream().findFirst().orElse(null); }

    public String getName() { return name; }
}
