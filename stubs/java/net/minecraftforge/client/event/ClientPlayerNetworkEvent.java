// Stand-in for Forge's ClientPlayerNetworkEvent (host not available): only what the mod listens to.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted on the Forge bus when the local player logs in to a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
