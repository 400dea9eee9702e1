/*
 * Stand-in for Paper's lifecycle event handler.
 */
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {
    void run(E event);
}
