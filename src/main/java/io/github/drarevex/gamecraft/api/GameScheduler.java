/*
 * Routes module work to global, asynchronous, location-bound or per-entity execution.
 */
package io.github.drarevex.gamecraft.api;

import java.util.UUID;

/**
 * Scheduler abstraction for game modules.
 */
public interface GameScheduler {

    void runGlobal(Runnable task);

    void runAsync(Runnable task);

    void runAt(GameLocation location, Runnable task);

    /**
     * Schedules a task at a location after a delay. The default ignores the
     * delay and runs the task like {@link #runAt(GameLocation, Runnable)}.
     */
    default void runAtLater(GameLocation location, long delayTicks, Runnable task) {
        runAt(location, task);
    }

    /**
     * Takes a second runnable, retired, alongside the task; when that one runs is left to the
     * implementing scheduler.
     */
    void runForEntity(UUID playerId, Runnable task, Runnable retired);
}
