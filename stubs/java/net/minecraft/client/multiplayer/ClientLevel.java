// Stand-in for the host game's ClientLevel (host not available): the members the mod calls come from Level.
package net.minecraft.client.multiplayer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

/** The level as the client sees it. */
public class ClientLevel extends Level {
    /** addParticle: the client's own, which the mod calls (and hooks); reported as Level does. */
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        super.m_7106_(particle, x, y, z, dx, dy, dz);
    }
}
