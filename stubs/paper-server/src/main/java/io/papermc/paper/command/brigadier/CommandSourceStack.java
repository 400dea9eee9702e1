/*
 * Stand-in for Paper's command source: who runs a command.
 */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public final class CommandSourceStack {
    private final CommandSender sender;

    public CommandSourceStack(CommandSender sender) { this.sender = sender; }

    public CommandSender getSender() { return sender; }
}
