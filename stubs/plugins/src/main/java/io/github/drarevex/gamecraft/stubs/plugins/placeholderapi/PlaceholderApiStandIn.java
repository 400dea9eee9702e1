/*
 * Stand-in for the PlaceholderAPI plugin: only its presence; the placeholder API itself
 * (me.clip.placeholderapi.PlaceholderAPI, with the expansions other plugins register) is in
 * stubs/paper-server.
 */
package io.github.drarevex.gamecraft.stubs.plugins.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiStandIn extends JavaPlugin {
}
