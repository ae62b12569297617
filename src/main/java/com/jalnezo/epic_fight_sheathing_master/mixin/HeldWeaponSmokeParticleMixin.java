/*
 * Cancels a particle call on the client level whenever HeldWeaponSmoke.suppresses reports that the
 * given position should be hidden in that level, so none of the call's own work runs.
 */
package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.jalnezo.epic_fight_sheathing_master.HeldWeaponSmoke;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops the WOM evil tachi passive's particles near a player marked by {@link HeldWeaponSmoke#mark}. */
@Mixin(ClientLevel.class)
public abstract class HeldWeaponSmokeParticleMixin {

    /**
     * remap = false makes Mixin look up m_7106_ by exactly this name; the handler takes the call's
     * particle, position and velocity, followed by the CallbackInfo.
     */
    @Inject(method = "m_7106_", at = @At("HEAD"), cancellable = true, remap = false)
    private void efsm$suppressHeldWeaponSmoke(ParticleOptions particle, double x, double y, double z,
                                              double dx, double dy, double dz, CallbackInfo ci) {
        // Only the level and the position decide here; the particle type and velocity are ignored.
        // The cast through Object is needed because the mixin class is not declared as a
        // ClientLevel.
        if (HeldWeaponSmoke.suppresses((ClientLevel) (Object) this, x, y, z)) ci.cancel();
    }
}
