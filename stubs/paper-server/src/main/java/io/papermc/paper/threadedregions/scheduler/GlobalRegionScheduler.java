/*
 * Stand-in for Paper's global region scheduler, and the one tick queue that the region and entity
 * schedulers share: the stand-in server has a single region. tick() (called by the server's tick
 * loop or by tests) advances the clock one tick and runs every task that is due, in order.
 * Tasks of a disabled plugin are dropped.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class GlobalRegionScheduler {
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long currentTick;

    synchronized ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, Entity entity, Runnable retired) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is disabled");
        if (delay < 1 || period == 0 || period < -1) throw new IllegalArgumentException("delay and period must be at least 1 tick");
        ScheduledTask task = new ScheduledTask(plugin, body, currentTick + delay, period, entity, retired);
        tasks.add(task);
        return task;
    }

    public void execute(Plugin plugin, Runnable run) { schedule(plugin, t -> run.run(), 1, -1, null, null); }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, task, 1, -1, null, null); }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, -1, null, null);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
    }

    public synchronized void cancelTasks(Plugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }

    /** Stand-in only: one tick passes. */
    public void tick() {
        List<ScheduledTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(ScheduledTask::isCancelled);
            for (ScheduledTask t : tasks) if (t.due <= currentTick) due.add(t);
            tasks.removeIf(t -> t.due <= currentTick && t.period < 0);
        }
        for (ScheduledTask t : due) {
            if (t.isCancelled() || !t.plugin.isEnabled()) continue;
            try {
                if (t.entity != null && !t.entity.isValid()) {
                    t.cancel();
                    if (t.retired != null) t.retired.run();
                } else {
                    t.body.accept(t);
                }
            } catch (RuntimeException | LinkageError e) {
                t.plugin.getLogger().log(Level.WARNING, "Task of " + t.plugin.getName() + " failed", e);
            }
            if (t.period > 0) t.due = currentTick + t.period;
        }
    }
}
