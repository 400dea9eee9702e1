/*
 * Loads game modules from jars in the modules folder and keeps them enabled until close.
 * loadAllModules first promotes staged updates, then hands each jar to loadJar. loadJar opens one
 * class loader per jar, discovers GameModule providers through ServiceLoader, and filters them by
 * the enable/disable lists, API version and id uniqueness. Each accepted module gets a data folder
 * and YAML config under games, is loaded then enabled, and is recorded with its class loader under
 * its lowercased id. checkRegistryAsync rereads the config and reports which modules change at the
 * next start. close disables every module and closes its loader.
 */
package io.github.drarevex.gamecraft.mod.module;

import io.github.drarevex.gamecraft.api.GameCraftServices;
import io.github.drarevex.gamecraft.api.GameModule;
import io.github.drarevex.gamecraft.api.GameModuleContext;
import io.github.drarevex.gamecraft.api.GameModuleDescriptor;
import io.github.drarevex.gamecraft.mod.config.ModConfig;
import io.github.drarevex.gamecraft.mod.config.YamlModuleConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Discovers and loads {@link GameModule} implementations from
 * {@code <configDir>/modules/*.jar} using
 * {@link java.util.ServiceLoader}.
 */
public final class ModModuleManager implements AutoCloseable {

    /**
     * Modules declaring an API version above this are skipped; equal or lower versions are
     * accepted.
     */
    private static final int CORE_API_VERSION = 1;

    private final Path configDir;
    private final Path modulesDir;
    private final Path gamesConfigDir;
    private final ModConfig config;
    private final GameCraftServices services;
    private final Logger logger;
    /**
     * Keyed by lowercased module id; each entry keeps the module's class loader open for as long
     * as the module stays registered.
     */
    private final Map<String, LoadedModule> loaded = new ConcurrentHashMap<>();

    public ModModuleManager(Path configDir, ModConfig config, GameCraftServices services, Logger logger) {
        this.configDir = configDir;
        this.modulesDir = configDir.resolve("modules");
        this.gamesConfigDir = configDir.resolve("games");
        this.config = config;
        this.services = services;
        this.logger = logger;
    }

    /**
     * Folders must exist before promotion and scanning, and promotion must come before the scan so
     * a staged update is loaded in this same pass. A failure creating folders or listing the
     * modules folder aborts the whole load. Calling this again skips ids that are already
     * registered, treating them as duplicates.
     */
    public void loadAllModules() {
        try {
            Files.createDirectories(modulesDir);
            Files.createDirectories(gamesConfigDir);
        } catch (IOException exception) {
            logger.warning("Could not create GameCraft module directories: " + exception.getMessage());
            return;
        }

        promotePendingModules();

        Set<String> disabled = Set.copyOf(config.disabledGames().stream().map(s -> s.toLowerCase(Locale.ROOT)).toList());
        Set<String> enabled = Set.copyOf(config.enabledGames().stream().map(s -> s.toLowerCase(Locale.ROOT)).toList());
        boolean autoLoad = config.autoLoadAllModules();

        List<Path> jars = new ArrayList<>();
        try (Stream<Path> stream = Files.list(modulesDir)) {
            stream
                    .filter(p -> {
                        if (!Files.isRegularFile(p)) {
                            return false;
                        }
                        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        // Staged files left behind by a failed promotion are excluded, so the old
                        // copy and the staged copy are never both loaded.
                        return name.endsWith(".jar") && !name.endsWith(".pending.jar");
                    })
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(jars::add);
        } catch (IOException exception) {
            logger.warning("Failed to scan GameCraft modules folder: " + exception.getMessage());
            return;
        }

        for (Path jar : jars) {
            loadJar(jar, autoLoad, enabled, disabled);
        }

        logger.info("Loaded " + loaded.size() + " GameCraft game module(s) from " + modulesDir.toAbsolutePath());
    }

    /**
     * Renames every staged {@code <id>.pending.jar} to {@code <id>.jar},
     * replacing any existing file, before the modules folder is scanned.
     */
    private void promotePendingModules() {
        try (Stream<Path> stream = Files.list(modulesDir)) {
            List<Path> pending = stream
                    .filter(p -> Files.isRegularFile(p)
                            && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pending.jar"))
                    .toList();
            for (Path staged : pending) {
                String name = staged.getFileName().toString();
                // Strips the twelve-character suffix whatever its case, so "chess.pending.jar"
                // becomes "chess.jar" and "Chess.PENDING.JAR" becomes "Chess.jar".
                String targetName = name.substring(0, name.length() - ".pending.jar".length()) + ".jar";
                Path target = modulesDir.resolve(targetName);
                try {
                    Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
                    logger.info("Promoted staged GameCraft module update: " + targetName);
                } catch (IOException ex) {
                    // A failed move is logged and the remaining files are still promoted; the
                    // leftover staged file is then ignored by the scan.
                    logger.warning("Could not promote pending module " + name + ": " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            logger.warning("Failed checking pending GameCraft modules: " + ex.getMessage());
        }
    }

    private void loadJar(Path jar, boolean autoLoad, Set<String> enabled, Set<String> disabled) {
        URLClassLoader loader = null;
        boolean kept = false;
        try {
            // The parent is the loader of the API classes, so module code and the core share the
            // same GameModule and related types.
            loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, GameModule.class.getClassLoader());
            ServiceLoader<GameModule> discovered = ServiceLoader.load(GameModule.class, loader);

            for (GameModule module : discovered) {
                GameModuleDescriptor desc = module.descriptor();
                String id = desc.id().toLowerCase(Locale.ROOT);
                // The disabled list wins over the enabled list. With auto-load off, only ids on
                // the enabled list pass.
                if (disabled.contains(id)) {
                    logger.info("Skipping disabled GameCraft module '" + id + "' (" + jar.getFileName() + ").");
                    continue;
                }
                if (!autoLoad && !enabled.contains(id)) {
                    logger.info("Skipping disabled GameCraft module '" + id + "' (" + jar.getFileName() + ").");
                    continue;
                }
                if (desc.apiVersion() > CORE_API_VERSION) {
                    logger.warning("Skipping module '" + id + "' (requires API v"
                            + desc.apiVersion() + ", core is v" + CORE_API_VERSION + ").");
                    continue;
                }
                // Ids are compared after lowercasing, so "Chess" in a later jar collides with an
                // already loaded "chess".
                if (loaded.containsKey(id)) {
                    logger.warning("Duplicate GameCraft module ID '" + id
                            + "' in " + jar.getFileName() + "; skipping.");
                    continue;
                }

                Path moduleDataDir = gamesConfigDir.resolve(id);
                Files.createDirectories(moduleDataDir);

                Path yamlFile = gamesConfigDir.resolve(id + ".yml");
                // Defaults are copied before the config is read, so a first run starts from the
                // module's bundled settings.
                extractDefaults(loader, yamlFile);
                YamlModuleConfiguration moduleCfg = YamlModuleConfiguration.load(yamlFile);

                // onLoad must come before onEnable. If either one throws, the module is never
                // registered, so close never calls its onDisable; the jar's other modules still
                // load.
                try {
                    module.onLoad(new GameModuleContext(moduleDataDir, moduleCfg, services));
                    module.onEnable();
                } catch (RuntimeException | LinkageError error) {
                    logger.warning("Could not load GameCraft module '" + id + "' (" + jar.getFileName() + "): " + error.getMessage());
                    continue;
                }

                loaded.put(id, new LoadedModule(module, loader));
                // Once any module from this jar is registered, the loader must stay open for it.
                kept = true;
                logger.info("Enabled GameCraft module: " + desc.displayName()
                        + " (" + id + " v" + desc.version() + ")");
            }
        } catch (Throwable error) {
            logger.warning("Could not load GameCraft module " + jar.getFileName() + ": " + error.getMessage());
        } finally {
            // The loader is closed only when no module from this jar was registered.
            if (!kept && loader != null) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Never overwrites an existing config, and writes nothing when the resource is absent. The
     * lookup goes through the class loader, which asks its parent first.
     */
    private void extractDefaults(URLClassLoader loader, Path target) throws IOException {
        if (Files.isRegularFile(target)) {
            return;
        }
        try (InputStream in = loader.getResourceAsStream("gamecraft-defaults.yml")) {
            if (in != null) {
                Files.copy(in, target);
            }
        }
    }

    public Optional<GameModule> getModule(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Lookup ignores case because keys are stored lowercased.
        LoadedModule entry = loaded.get(id.toLowerCase(Locale.ROOT));
        return entry == null ? Optional.empty() : Optional.of(entry.module());
    }

    /**
     * Returns an unmodifiable snapshot sorted by display name, independent of load order.
     */
    public List<GameModule> loadedModules() {
        return loaded.values().stream()
                .map(LoadedModule::module)
                .sorted(Comparator.comparing(m -> m.descriptor().displayName()))
                .toList();
    }

    /**
     * Rereads config.yml off the caller's thread and compares its module lists with the modules
     * registered now, by the same rules as loadJar. Nothing is loaded or unloaded: each returned
     * (and logged) line names a module whose state changes only at the next start, either enabled
     * but not loaded (its jar still to be downloaded, or present and waiting for a restart) or
     * loaded but no longer allowed.
     */
    public CompletableFuture<List<String>> checkRegistryAsync() {
        return CompletableFuture.supplyAsync(() -> {
            config.reload();
            Set<String> disabled = Set.copyOf(config.disabledGames().stream().map(s -> s.toLowerCase(Locale.ROOT)).toList());
            Set<String> enabled = Set.copyOf(config.enabledGames().stream().map(s -> s.toLowerCase(Locale.ROOT)).toList());
            List<String> changes = new ArrayList<>();
            for (String id : enabled) {
                if (!disabled.contains(id) && !loaded.containsKey(id)) {
                    changes.add(Files.isRegularFile(modulesDir.resolve(id + ".jar"))
                            ? "GameCraft module '" + id + "' is enabled; restart to load it."
                            : "GameCraft module '" + id + "' is enabled but not installed; download it with /gc update module " + id + " and restart.");
                }
            }
            for (String id : loaded.keySet()) {
                if (disabled.contains(id) || (!config.autoLoadAllModules() && !enabled.contains(id))) {
                    changes.add("GameCraft module '" + id + "' is disabled; restart to unload it.");
                }
            }
            changes.forEach(logger::info);
            return changes;
        });
    }

    public Path modulesDir() {
        return modulesDir;
    }

    /**
     * Every module is disabled before any class loader closes, since its code may still need
     * classes from the jar, which other modules of the same jar share. Failures are swallowed so
     * that one module cannot stop the others from shutting down.
     */
    @Override
    public void close() {
        for (LoadedModule entry : loaded.values()) {
            try {
                entry.module().onDisable();
            } catch (Throwable ignored) {
            }
        }
        for (LoadedModule entry : loaded.values()) {
            try {
                entry.classLoader().close();
            } catch (IOException ignored) {
            }
        }
        loaded.clear();
    }

    private record LoadedModule(GameModule module, URLClassLoader classLoader) {
    }
}
