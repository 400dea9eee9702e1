/*
 * Stand-in for Bukkit's namespaced key: "namespace:key".
 */
package org.bukkit;

/**
 * Unlike Bukkit, neither part is validated.
 */
public record NamespacedKey(String getNamespace, String getKey) {
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public String asString() { return getNamespace + ":" + getKey; }

    @Override
    public String toString() { return asString(); }
}
