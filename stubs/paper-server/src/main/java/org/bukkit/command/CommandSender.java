/*
 * Stand-in for Bukkit's command sender: a named Adventure audience with permissions.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public interface CommandSender extends Audience {
    String getName();

    boolean isOp();

    boolean hasPermission(String permission);

    boolean isPermissionSet(String permission);

    /** Legacy text with section-sign colour codes. */
    default void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }
}
