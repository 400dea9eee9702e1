/*
 * Stand-in for Paper's entity scheduler: tasks that follow one entity. A task whose entity has been
 * removed runs its retired callback instead; scheduling on a removed entity fails (false / null).
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) { this.entity = entity; }

    private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
        if (!entity.isValid()) return null;
        return Bukkit.getGlobalRegionScheduler().schedule(plugin, task, delay, period, entity, retired);
    }

    public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        return schedule(plugin, t -> run.run(), retired, delay, -1) != null;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return schedule(plugin, task, retired, 1, -1); }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return schedule(plugin, task, retired, delayTicks, -1);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, retired, initialDelayTicks, periodTicks);
    }
}
