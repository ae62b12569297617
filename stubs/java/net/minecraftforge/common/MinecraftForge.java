// Stand-in for Forge's MinecraftForge (host not available): the game-wide (FORGE) event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SimpleEventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new SimpleEventBus();

    private MinecraftForge() {}
}
