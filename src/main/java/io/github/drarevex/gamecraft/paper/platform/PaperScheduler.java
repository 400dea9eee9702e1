/*
 * Maps GameScheduler onto Paper's region-aware schedulers: the global region for runGlobal, the
 * async scheduler for runAsync, a location's region for runAt and runAtLater, and an entity's own
 * scheduler for runForEntity. Every method returns silently while the plugin is disabled, so tasks
 * submitted then are dropped. If a world or player cannot be found at call time, the lookup is
 * retried once on the global region, and the task is dropped or retired if that also fails.
 */
package io.github.drarevex.gamecraft.paper.platform;

import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameScheduler;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PaperScheduler implements GameScheduler {
    private final Plugin plugin;

    public PaperScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runGlobal(Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    @Override
    public void runAsync(Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }
        // The ScheduledTask handle passed in is ignored; the task simply runs on an async thread.
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    @Override
    public void runAt(GameLocation location, Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }
        World world = Bukkit.getWorld(location.worldId());
        if (world != null) {
            Bukkit.getRegionScheduler().execute(plugin, new Location(world, location.x(), location.y(), location.z()), task);
        } else {
            // The world is looked up again on the global region; if it still cannot be found, the
            // task is discarded without notice.
            runGlobal(() -> {
                World resolved = Bukkit.getWorld(location.worldId());
                if (resolved == null) {
                    return;
                }
                Bukkit.getRegionScheduler().execute(plugin, new Location(resolved, location.x(), location.y(), location.z()), task);
            });
        }
    }

    @Override
    public void runAtLater(GameLocation location, long delayTicks, Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }
        // The delay is clamped to at least one tick, so 0 or -5 become 1, because Paper's
        // runDelayed rejects delays below 1.
        long ticks = Math.max(1L, delayTicks);
        World world = Bukkit.getWorld(location.worldId());
        if (world != null) {
            Bukkit.getRegionScheduler().runDelayed(plugin, new Location(world, location.x(), location.y(), location.z()),
                    scheduledTask -> task.run(), ticks);
        } else {
            runGlobal(() -> {
                World resolved = Bukkit.getWorld(location.worldId());
                if (resolved == null) {
                    return;
                }
                Bukkit.getRegionScheduler().runDelayed(plugin, new Location(resolved, location.x(), location.y(), location.z()),
                        scheduledTask -> task.run(), ticks);
            });
        }
    }

    @Override
    public void runForEntity(UUID entityId, Runnable task, Runnable retired) {
        if (!plugin.isEnabled()) {
            return;
        }
        Player player = Bukkit.getPlayer(entityId);
        if (player != null) {
            // The delay of 1 means the task runs on a later tick, not immediately within this
            // call.
            player.getScheduler().execute(plugin, task, retired, 1L);
        } else {
            // The player is not online, so any entity with this UUID is looked up on the global
            // region; if none exists, retired runs directly.
            runGlobal(() -> {
                Entity entity = Bukkit.getEntity(entityId);
                if (entity == null) {
                    if (retired != null) {
                        retired.run();
                    }
                    return;
                }
                entity.getScheduler().execute(plugin, task, retired, 1L);
            });
        }
    }
}
