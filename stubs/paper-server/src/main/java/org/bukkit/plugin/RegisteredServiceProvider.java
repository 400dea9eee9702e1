/*
 * Stand-in for Bukkit's registered service: a provider of a service class, offered by a plugin.
 */
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, Plugin getPlugin) {
}
