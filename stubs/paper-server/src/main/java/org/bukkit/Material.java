/*
 * Stand-in for Bukkit's Material: only the constants the plugin and the stand-in world use.
 */
package org.bukkit;

public enum Material {
    AIR, STONE, PAPER, OAK_SLAB, BARRIER, BOOK, WRITABLE_BOOK, WHITE_BANNER, LIME_DYE;

    public boolean isAir() { return this == AIR; }

    /** "minecraft:barrier" or "BARRIER" gives BARRIER; an unknown name gives null. */
    public static Material matchMaterial(String name) {
        String key = name.substring(name.indexOf(':') + 1).toUpperCase(java.util.Locale.ROOT);
        return java.util.Arrays.stream(values()).filter(m -> m.name().equals(key)).findFirst().orElse(null);
    }
}
