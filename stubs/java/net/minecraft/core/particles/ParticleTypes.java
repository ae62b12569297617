// Stand-in for the host game's ParticleTypes: only the smoke particle this mod spawns.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    private ParticleTypes() {
    }

    /** SMOKE */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(new ResourceLocation("minecraft", "smoke"));
}
