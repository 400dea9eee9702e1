/*
 * Stand-in for Paper's lifecycle event manager: a plugin registers handlers for lifecycle events,
 * and the stand-in server fires them (COMMANDS after the plugin is enabled, and again on reload).
 */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LifecycleEventManager<O> {
    private record Registration(LifecycleEventType<?> type, LifecycleEventHandler<?> handler) {}

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
        registrations.add(new Registration(type, handler));
    }

    /** Stand-in only: runs every handler registered for this event type. */
    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (Registration r : registrations) {
            if (r.type() == type) ((LifecycleEventHandler<E>) r.handler()).run(event);
        }
    }
}
