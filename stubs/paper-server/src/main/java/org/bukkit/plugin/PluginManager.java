/*
 * Stand-in for Bukkit's plugin manager: the loaded plugins by name, and the event bus. Handlers are
 * registered per exact event class and run by priority (LOWEST first, MONITOR last); a handler with
 * ignoreCancelled is skipped once the event is cancelled. A handler's exception is logged, not
 * passed on.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class PluginManager {
    private record Handler(Class<?> type, Listener listener, EventPriority priority, EventExecutor executor,
                           Plugin plugin, boolean ignoreCancelled) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Stand-in only: the server adds each plugin it loads. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /**
     * No enabled check here; Bukkit throws IllegalPluginAccessException when a disabled plugin
     * registers a listener.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Scans every superclass's declared methods without skipping bridges; Bukkit scans public
        // methods plus the class's own, skipping bridge and synthetic ones.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, eh.priority(), (l, e) -> {
                    try {
                        m.invoke(l, e);
                    } catch (InvocationTargetException ex) {
                        throw new EventException(ex.getCause());
                    } catch (IllegalAccessException ex) {
                        throw new EventException(ex);
                    }
                }, plugin, eh.ignoreCancelled());
            }
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    public void unregister(Listener listener) { handlers.removeIf(h -> h.listener() == listener); }

    public void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }

    /**
     * Fires on any thread; Bukkit throws IllegalStateException when a synchronous event is called
     * off the main thread.
     */
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream().filter(h -> h.type() == event.getClass())
                .sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler h : matching) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!h.plugin().isEnabled()) continue;
            try {
                h.executor().execute(h.listener(), event);
            } catch (EventException | RuntimeException ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName() + " to " + h.plugin().getName(), cause);
            }
        }
    }
}
