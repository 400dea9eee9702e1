/*
 * Part of the Paper server stand-in: Adventure's ClickCallback provider. Each callback gets an id
 * and becomes a click that runs "/callback <id>"; the server runs the callback when a player
 * clicks it, as long as its options allow (uses left, lifetime not over).
 */
package io.github.drarevex.gamecraft.stubs.paper;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

public final class Callbacks implements ClickCallback.Provider {
    private static final class Entry {
        final ClickCallback<Audience> callback;
        final Instant expires;
        int usesLeft;

        Entry(ClickCallback<Audience> callback, ClickCallback.Options options) {
            this.callback = callback;
            this.expires = Instant.now().plus(options.lifetime());
            this.usesLeft = options.uses();
        }
    }

    private static final Map<UUID, Entry> CALLBACKS = new ConcurrentHashMap<>();

    @Override
    public ClickEvent create(ClickCallback<Audience> callback, ClickCallback.Options options) {
        UUID id = UUID.randomUUID();
        CALLBACKS.put(id, new Entry(callback, options));
        return ClickEvent.runCommand("/callback " + id);
    }

    /** Runs the callback a "callback <id>" command names; false when the line is not one or it has expired. */
    static boolean run(String command, Audience clicker) {
        if (!command.startsWith("callback ")) return false;
        Entry entry;
        try {
            entry = CALLBACKS.get(UUID.fromString(command.substring(9).trim()));
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (entry == null || Instant.now().isAfter(entry.expires)) return false;
        synchronized (entry) {
            if (entry.usesLeft != ClickCallback.UNLIMITED_USES && entry.usesLeft-- <= 0) return false;
        }
        entry.callback.accept(clicker);
        return true;
    }
}
