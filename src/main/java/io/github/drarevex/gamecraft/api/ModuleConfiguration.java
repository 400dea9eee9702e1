/*
 * Typed read-only lookups into one module's settings: strings come back as Optional, while
 * booleans and ints take fallbacks from the caller.
 */
package io.github.drarevex.gamecraft.api;

import java.util.List;
import java.util.Optional;

/**
 * Read-only typed access to a module's configuration namespace.
 */
public interface ModuleConfiguration {

    Optional<String> getString(String key);

    boolean getBoolean(String key, boolean fallback);

    int getInt(String key, int fallback);

    List<String> getStringList(String key);
}
