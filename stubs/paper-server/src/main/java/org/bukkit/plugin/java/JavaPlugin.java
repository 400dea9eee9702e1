/*
 * Stand-in for Bukkit's JavaPlugin: the plugin's main class extends it. The stand-in server hands
 * over the descriptor, data folder and class loader through LOADING before it calls the plugin's
 * constructor. config.yml is read from the data folder with the jar's own config.yml as defaults.
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    /** Stand-in only: what the server passes to the next plugin constructed. */
    public record Loading(PluginDescriptionFile description, File dataFolder, ClassLoader loader) {}

    public static final ThreadLocal<Loading> LOADING = new ThreadLocal<>();

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final ClassLoader loader;
    private final Logger logger;
    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>();
    private volatile boolean enabled;
    private FileConfiguration config;

    /**
     * Reads its setup from LOADING on the constructing thread, where Bukkit takes it from the
     * plugin class loader that loaded the class.
     */
    protected JavaPlugin() {
        Loading loading = LOADING.get();
        if (loading == null) throw new IllegalStateException("JavaPlugin is created by the server only");
        description = loading.description();
        dataFolder = loading.dataFolder();
        loader = loading.loader();
        logger = Logger.getLogger(description.getName());
    }

    public void onLoad() {}

    public void onEnable() {}

    public void onDisable() {}

    /** Stand-in only: the server enables and disables the plugin through this. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }

    @Override public boolean isEnabled() { return enabled; }

    @Override public String getName() { return description.getName(); }

    @Override public Logger getLogger() { return logger; }

    @Override public File getDataFolder() { return dataFolder; }

    @Override public PluginMeta getPluginMeta() { return description; }

    @Override public PluginDescriptionFile getDescription() { return description; }

    @Override public Server getServer() { return Bukkit.getServer(); }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                fresh.setDefaults(defaults);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        config = fresh;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public InputStream getResource(String name) { return loader.getResourceAsStream(name); }

    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("No resource " + name + " in the plugin");
            // Returns silently here; Bukkit logs a warning that the existing file is not replaced.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Bukkit logs a failed save as SEVERE; this stub throws UncheckedIOException instead.
            throw new UncheckedIOException(e);
        }
    }
}
