/*
 * Mixin into two optional animated-item renderers that cancels their renderAnimationItem call at
 * its start whenever MeshWeaponIdleRenderer reports it is drawing the entity's weapon stowed for
 * climbing. With @Pseudo, the mixin still loads when neither target class is present.
 */
package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.jalnezo.epic_fight_sheathing_master.MeshWeaponIdleRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Skips the animated-item renderers while {@link MeshWeaponIdleRenderer} draws the weapon stowed.
 */
@Pseudo
@Mixin(targets = {
        "com.merlin204.avalon.entity.client.renderer.patch.item.RenderAnimationItem",
        "com.hm.efn.client.renderer.RenderMortalBlade"
}, remap = false)
public abstract class AvalonAnimationItemRenderMixin {

    // require = 0 lets a target without a matching renderAnimationItem be skipped instead of
    // failing.
    @Inject(method = "renderAnimationItem", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void efsm$skipWhileStowed(
            LivingEntityPatch<?> entitypatch,
            OpenMatrix4f[] poses,
            MultiBufferSource buffer,
            PoseStack poseStack,
            int packedLight,
            float partialTicks,
            CallbackInfo ci
    ) {
        // Checked at HEAD, before the renderer does any of its own drawing.
        if (MeshWeaponIdleRenderer.drawsStowedForClimb(entitypatch)) {
            // Cancelling returns from the void method early, so the animated item is not rendered
            // for this call.
            ci.cancel();
        }
    }
}
