/*
 * Stand-in for Bukkit's console sender: an operator holding every permission, whose messages are
 * printed to the server console as plain text.
 */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }

    @Override public boolean isOp() { return true; }

    @Override public boolean hasPermission(String permission) { return true; }

    @Override public boolean isPermissionSet(String permission) { return true; }

    @Override
    public void sendMessage(Component message) {
        System.out.println("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
