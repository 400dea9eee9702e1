package io.github.drarevex.gamecraft.api;

import java.nio.file.Path;

/**
 * Values supplied to modules while they initialize.
 */
public record GameModuleContext(Path dataFolder, ModuleConfiguration configuration, GameCraftServices services) {}
