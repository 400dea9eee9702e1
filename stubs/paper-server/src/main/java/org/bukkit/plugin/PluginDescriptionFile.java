/*
 * Stand-in for Bukkit's plugin descriptor: reads plugin.yml (name, version, main, description,
 * depend/softdepend and the permissions with their defaults and children).
 */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {
    /** A permission declared in plugin.yml: its default ("true", "false", "op", "not op") and children. */
    public record Permission(String name, String def, Map<String, Boolean> children) {}

    private final Map<String, Object> yaml;
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object root = new Yaml().load(stream);
        // Requires only name and main and throws IllegalArgumentException, unlike Bukkit, which
        // also requires version and throws InvalidDescriptionException.
        if (!(root instanceof Map<?, ?> m) || m.get("name") == null || m.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        yaml = (Map<String, Object>) m;
        if (yaml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> {
                Map<?, ?> p = v instanceof Map<?, ?> pm ? pm : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (p.get("children") instanceof Map<?, ?> c) c.forEach((ck, cv) -> children.put(String.valueOf(ck), !Boolean.FALSE.equals(cv)));
                String def = String.valueOf(p.containsKey("default") ? p.get("default") : "op").toLowerCase();
                permissions.put(String.valueOf(k), new Permission(String.valueOf(k), def, children));
            });
        }
    }

    /**
     * Returns name-keyed records here; Bukkit's getPermissions returns a list of
     * org.bukkit.permissions.Permission objects.
     */
    public Map<String, Permission> getPermissions() { return permissions; }

    @Override public String getName() { return String.valueOf(yaml.get("name")); }

    @Override public String getVersion() { return String.valueOf(yaml.getOrDefault("version", "")); }

    @Override public String getMainClass() { return String.valueOf(yaml.get("main")); }

    @Override public String getDescription() { return (String) yaml.get("description"); }

    @Override public List<String> getPluginSoftDependencies() { return list("softdepend"); }

    public List<String> getDepend() { return list("depend"); }

    private List<String> list(String key) {
        return yaml.get(key) instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
    }
}
