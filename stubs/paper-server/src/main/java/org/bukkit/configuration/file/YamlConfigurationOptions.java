/*
 * Stand-in for Bukkit's YAML configuration options: whether saving copies the defaults in, and a
 * header written as comment lines.
 */
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    boolean copyDefaults;
    String header;

    public YamlConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }

    public YamlConfigurationOptions header(String value) { header = value; return this; }
}
