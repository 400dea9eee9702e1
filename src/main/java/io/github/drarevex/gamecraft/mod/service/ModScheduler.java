/*
 * Maps the platform's thread model onto GameScheduler. Every synchronous variant ends up on the
 * main thread, whatever its location or entity target, and delays are counted in ticks. Only
 * runAsync uses the pool, and null tasks are silently dropped.
 */
package io.github.drarevex.gamecraft.mod.service;

import io.github.drarevex.gamecraft.api.GameLocation;
import io.github.drarevex.gamecraft.api.GameScheduler;
import io.github.drarevex.gamecraft.mod.ModPlatform;

import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * {@link GameScheduler} that delegates synchronous work to the platform's
 * main thread and runs async tasks on the supplied pool.
 */
public final class ModScheduler implements GameScheduler {

    private final ModPlatform platform;
    private final ExecutorService asyncPool;

    public ModScheduler(ModPlatform platform, ExecutorService asyncPool) {
        this.platform = platform;
        this.asyncPool = asyncPool;
    }

    @Override
    public void runAsync(Runnable task) {
        // Once the pool has shut down, tasks are dropped instead of being submitted.
        if (task == null || asyncPool.isShutdown()) {
            return;
        }
        asyncPool.execute(task);
    }

    @Override
    public void runGlobal(Runnable task) {
        if (task == null) {
            return;
        }
        platform.runMainThread(task);
    }

    /**
     * The location is ignored; the task runs on the main thread, just as runGlobal does.
     */
    @Override
    public void runAt(GameLocation location, Runnable task) {
        if (task == null) {
            return;
        }
        platform.runMainThread(task);
    }

    @Override
    public void runAtLater(GameLocation location, long delayTicks, Runnable task) {
        if (task == null) {
            return;
        }
        // Delays below one tick are raised to one, so a delay of 0 or -5 runs on the next tick.
        platform.runDelayedTicks(Math.max(1L, delayTicks), task);
    }

    @Override
    public void runForEntity(UUID entityId, Runnable task, Runnable retired) {
        if (entityId == null || task == null) {
            return;
        }
        // Online status is checked when the task runs, not when it is scheduled, so an entity that
        // goes offline in between gets the retired callback.
        platform.runMainThread(() -> {
            if (platform.isOnline(entityId)) {
                task.run();
            } else if (retired != null) {
                retired.run();
            }
        });
    }
}
