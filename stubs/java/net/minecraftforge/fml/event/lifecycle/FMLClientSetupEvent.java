// Stand-in for Forge's FMLClientSetupEvent (host not available): posted on the mod bus during loading.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
}
