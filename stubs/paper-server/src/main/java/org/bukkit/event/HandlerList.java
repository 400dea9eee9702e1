/*
 * Stand-in for Bukkit's handler list: here only the static unregistering of a listener's or a
 * plugin's handlers, which the stand-in plugin manager keeps.
 */
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private HandlerList() {}

    public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregister(listener); }

    public static void unregisterAll(Plugin plugin) { Bukkit.getPluginManager().unregister(plugin); }
}
