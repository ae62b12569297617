// Stand-in for the host game's ParticleOptions: a particle kind (the mod only passes one on).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
