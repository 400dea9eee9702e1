/*
 * Stand-in for Paper's async scheduler: tasks run on pooled threads named "async-…", now, after a
 * delay or at a fixed rate in real time. idle() (stand-in only) waits until no task is running.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class AsyncScheduler {
    private final AtomicInteger threads = new AtomicInteger();
    private final AtomicInteger running = new AtomicInteger();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "async-" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private ScheduledTask task(Plugin plugin, Consumer<ScheduledTask> body, long period) {
        // Paper throws IllegalPluginAccessException for a disabled plugin; this stub throws
        // IllegalStateException, which a catch for the former misses.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is disabled");
        return new ScheduledTask(plugin, body, 0, period, null, null);
    }

    private Runnable body(ScheduledTask task) {
        return () -> {
            if (task.isCancelled() || !task.plugin.isEnabled()) return;
            try {
                task.body.accept(task);
            } catch (RuntimeException | LinkageError e) {
                task.plugin.getLogger().log(Level.WARNING, "Async task of " + task.plugin.getName() + " failed", e);
            }
        };
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> body) {
        ScheduledTask task = task(plugin, body, -1);
        Runnable run = body(task);
        running.incrementAndGet();
        pool.execute(() -> {
            try {
                run.run();
            } finally {
                running.decrementAndGet();
            }
        });
        return task;
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> body, long delay, TimeUnit unit) {
        ScheduledTask task = task(plugin, body, -1);
        ScheduledFuture<?> f = pool.schedule(body(task), delay, unit);
        task.onCancel = () -> f.cancel(false);
        return task;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> body, long initialDelay, long period, TimeUnit unit) {
        ScheduledTask task = task(plugin, body, period);
        ScheduledFuture<?> f = pool.scheduleAtFixedRate(body(task), initialDelay, period, unit);
        task.onCancel = () -> f.cancel(false);
        return task;
    }

    /** Stand-in only: waits up to the timeout until no task started by runNow is running. */
    public void idle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (running.get() > 0 && System.currentTimeMillis() < end) LockSupport.parkNanos(1_000_000L);
    }

    /** Stand-in only: stops the pool on server stop. */
    public void shutdown() { pool.shutdownNow(); }
}
