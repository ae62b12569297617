// Stand-in for Epic Fight's ClientEngine (host not available): only what the mod calls.
package yesman.epicfight.client;

import net.minecraft.client.Minecraft;

import yesman.epicfight.client.events.engine.ControlEngine;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

public class ClientEngine {
    private static final ClientEngine INSTANCE = new ClientEngine();

    public final RenderEngine renderEngine = new RenderEngine();
    public final ControlEngine controlEngine = new ControlEngine();

    public static ClientEngine getInstance() {
        return INSTANCE;
    }

    /** The local player's patch, or null when there is no local player or it has none. */
    public LocalPlayerPatch getPlayerPatch() {
        return EpicFightCapabilities.getEntityPatch(Minecraft.m_91087_().f_91074_, LocalPlayerPatch.class);
    }
}
