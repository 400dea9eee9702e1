/*
 * Stand-in for Paper's item data component types: a key, and Valued types that carry a value.
 */
package io.papermc.paper.datacomponent;

import net.kyori.adventure.key.Key;

public interface DataComponentType {
    Key key();

    record Valued<T>(Key key) implements DataComponentType {}
}
