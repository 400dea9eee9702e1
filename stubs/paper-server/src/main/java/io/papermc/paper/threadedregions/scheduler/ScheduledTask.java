/*
 * Stand-in for Paper's scheduled task handle: isCancelled and cancel(). A repeating task runs
 * every period ticks until cancelled; an entity task whose entity is gone runs its retired callback
 * instead, once.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class ScheduledTask {
    final Plugin plugin;
    final Consumer<ScheduledTask> body;
    final long period;
    final Entity entity;
    final Runnable retired;
    long due;
    private volatile boolean cancelled;
    volatile Runnable onCancel;

    ScheduledTask(Plugin plugin, Consumer<ScheduledTask> body, long due, long period, Entity entity, Runnable retired) {
        this.plugin = plugin;
        this.body = body;
        this.due = due;
        this.period = period;
        this.entity = entity;
        this.retired = retired;
    }

    public boolean isCancelled() { return cancelled; }

    public void cancel() {
        cancelled = true;
        if (onCancel != null) onCancel.run();
    }
}
