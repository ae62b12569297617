// Stand-in for Forge's event bus implementation (host not available): plain in-order dispatch.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleEventBus implements IEventBus {
    /** {@code type == null}: the event type was erased (plain Consumer), found out on dispatch. */
    private record Listener(Class<?> type, Consumer<Object> action) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        add(null, listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        if (type == null) throw new NullPointerException("event type");
        add(type, listener);
    }

    @SuppressWarnings("unchecked")
    private void add(Class<?> type, Consumer<?> listener) {
        if (listener == null) throw new NullPointerException("listener");
        listeners.add(new Listener(type, (Consumer<Object>) listener));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
            if (Modifier.isStatic(m.getModifiers()) != statics) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must be "
                        + (statics ? "static when a class is registered" : "non-static when an instance is registered"));
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
            }
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            listeners.add(new Listener(params[0], event -> invoke(m, receiver, event)));
        }
    }

    private static void invoke(Method m, Object receiver, Object event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException("listener " + m + " failed", cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void post(Event event) {
        for (Listener l : listeners) {
            if (l.type() != null) {
                if (l.type().isInstance(event)) l.action().accept(event);
                continue;
            }
            try {
                l.action().accept(event);
            } catch (ClassCastException e) {
                // The erased Consumer's own cast of its argument failed: it listens to another type.
                if (!failedAtListenerEntry(e)) throw e;
            }
        }
    }

    /**
     * The cast of a lambda/method reference runs in its generated (hidden) class before any of
     * the listener's own code, so such a failure has this bus or the lambda class on top of its
     * stack; a cast failing inside the listener's body has the listener's code on top.
     */
    private static boolean failedAtListenerEntry(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) return false;
        String top = trace[0].getClassName();
        return top.equals(SimpleEventBus.class.getName()) || top.contains("$$Lambda");
    }
}
