// Stand-in for Forge's RegisterClientReloadListenersEvent (host not available): collects client reload listeners.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    /** Host: the listeners to run on every client resource reload, in order. */
    public List<ResourceManagerReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
