// Stand-in for Forge 47's EventBus.
package net.minecraftforge.eventbus;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.*;

public final class EventBus implements IEventBus {
    private final List<Map.Entry<Object, Method>> listeners = new CopyOnWriteArrayList<>();

    /** Subscribes target's public @SubscribeEvent methods that take one Event. */
    @Override
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && !Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                listeners.add(Map.entry(target, method));
            }
        }
    }

    /** Nothing cancels an event here, so this answers false. */
    @Override
    public boolean post(Event event) {
        // Listeners run in registration order with no priority, whereas Forge first orders them by
        // EventPriority.
        for (Map.Entry<Object, Method> listener : listeners) {
            if (!listener.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                listener.getValue().invoke(listener.getKey(), event);
            } catch (InvocationTargetException exception) {
                throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return false;
    }
}
