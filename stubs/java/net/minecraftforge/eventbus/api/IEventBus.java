// Stand-in for Forge's IEventBus (host not available): only what the mod calls, plus host members.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Listener whose event type is only known at compile time (e.g. a method reference). */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Host: listener for events of {@code type} and its subclasses. */
    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    /** A Class: its static @SubscribeEvent methods; any other object: its instance ones. */
    void register(Object target);

    /** Host: delivers the event to every matching listener in registration order. */
    void post(Event event);
}
