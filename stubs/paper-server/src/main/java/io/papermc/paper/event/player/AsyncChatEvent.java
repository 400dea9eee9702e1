/*
 * Stand-in for Paper's chat event: a player's chat message, fired off the main thread; unless
 * cancelled, the stand-in server shows the (possibly changed) message to every online player.
 */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        super(player, true);
        this.message = message;
    }

    public Component message() { return message; }

    public void message(Component message) { this.message = message; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
