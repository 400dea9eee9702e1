/*
 * Stand-in for Bukkit's YAML configuration, backed by SnakeYAML: loads a YAML document into the
 * section tree and dumps it back in block style (with the header as comment lines, and the defaults
 * copied in when the options ask for it).
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) config.load(file);
        } catch (Exception e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public YamlConfigurationOptions options() { return options; }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object root = new Yaml().load(contents);
        if (root instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults && defaults != null) {
            for (String key : defaults.getKeys(true)) {
                Object v = defaults.get(key);
                if (!(v instanceof ConfigurationSection) && !isSet(key)) set(key, v);
            }
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder out = new StringBuilder();
        if (options.header != null) options.header.lines().forEach(l -> out.append("# ").append(l).append('\n'));
        return map.isEmpty() ? out.toString() : out.append(new Yaml(dump).dump(toMap())).toString();
    }
}
