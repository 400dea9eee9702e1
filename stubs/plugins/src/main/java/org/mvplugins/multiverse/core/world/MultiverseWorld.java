/*
 * Stand-in for a world Multiverse-Core manages: its name and alias.
 */
package org.mvplugins.multiverse.core.world;

public final class MultiverseWorld {
    private final String name;
    private final String alias;

    public MultiverseWorld(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() { return name; }

    public String getAlias() { return alias; }
}
