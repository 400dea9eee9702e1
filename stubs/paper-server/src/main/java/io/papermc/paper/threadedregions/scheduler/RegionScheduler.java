/*
 * Stand-in for Paper's region scheduler: the stand-in server has one region, so tasks for any
 * location go to the global tick queue.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class RegionScheduler {
    private final GlobalRegionScheduler global;

    public RegionScheduler(GlobalRegionScheduler global) { this.global = global; }

    public void execute(Plugin plugin, Location location, Runnable run) { global.execute(plugin, run); }

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) { return global.run(plugin, task); }

    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return global.runDelayed(plugin, task, delayTicks);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return global.runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }
}
