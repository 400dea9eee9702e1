/*
 * Stand-in for Paper's plugin metadata: what the plugin reads of its own descriptor.
 */
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();

    String getDescription();

    List<String> getPluginSoftDependencies();
}
