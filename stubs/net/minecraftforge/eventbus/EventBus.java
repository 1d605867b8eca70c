/** Stand-in for Forge's event bus implementation: reflection-based, priority-ordered listeners. */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus implements IEventBus {

    private record Listener(Object target, Method method, Class<?> eventType, SubscribeEvent info) {
    }

    /** Kept in registration order; post() sorts a copy by priority (stable, so ties keep that order). */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        // Unlike Forge, which registers the static listener methods of a Class that is passed in,
        // this bus registers nothing for a Class. It scans the public methods of the object's own
        // class and skips static ones.
        for (Method method : target.getClass().getMethods()) {
            SubscribeEvent info = method.getAnnotation(SubscribeEvent.class);
            if (info == null || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, "
                        + "but requires one argument of an Event subtype");
            }
            // Public methods of a non-public class still need this to be invoked.
            method.setAccessible(true);
            listeners.add(new Listener(target, method, params[0], info));
        }
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.eventType().isInstance(event)) {
                matching.add(listener);
            }
        }
        matching.sort(Comparator.comparing(l -> l.info().priority()));
        for (Listener listener : matching) {
            if (event.isCanceled() && !listener.info().receiveCanceled()) {
                continue;
            }
            try {
                listener.method().invoke(listener.target(), event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }

    @Override
    public void reset() {
        listeners.clear();
    }
}
