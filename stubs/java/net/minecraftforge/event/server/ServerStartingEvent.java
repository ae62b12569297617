// Stand-in for Forge's ServerStartingEvent (host not available): posted on the Forge bus when a server starts.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStartingEvent extends Event {
}
