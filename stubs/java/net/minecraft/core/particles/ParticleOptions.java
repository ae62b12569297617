// Stand-in for the host game's ParticleOptions: a particle kind with its id.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public interface ParticleOptions {
    ResourceLocation getId();
}
