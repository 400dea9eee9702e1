/*
 * Stand-in for Bukkit's event base class: events are fired by the stand-in server's plugin manager
 * to the handlers registered for their exact class.
 */
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean isAsync) { this.async = isAsync; }

    public boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
