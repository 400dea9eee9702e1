/*
 * Stand-in for Paper's lifecycle event type: a named key for one kind of lifecycle event.
 */
package io.papermc.paper.plugin.lifecycle.event.types;

public record LifecycleEventType<E>(String name) {
}
