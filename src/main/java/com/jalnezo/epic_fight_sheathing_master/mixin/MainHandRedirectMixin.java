/*
 * Takes over the first renderItemInHand call in PatchedItemInHandLayer.renderLayer. The original
 * call is removed, and its receiver and arguments are forwarded to efsm$mainHand on the layer.
 * That method alone then decides what, if anything, is drawn for the main hand. Because the layer
 * must implement MainHandHooks at runtime, the cast fails otherwise.
 */
package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.jalnezo.epic_fight_sheathing_master.MainHandHooks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Hands the layer's main-hand draw (ordinal 0) to {@link MainHandHooks#efsm$mainHand}. Applied only
 * when epicfight_poise is absent (see EfsmMixinPlugin).
 */
@Mixin(PatchedItemInHandLayer.class)
public abstract class MainHandRedirectMixin {
    /**
     * A Redirect receives the call's receiver (the RenderItemBase) as its first parameter,
     * followed by the call's arguments. Since the invocation no longer happens, the renderer is
     * passed on so the hook can still make the draw itself.
     */
    @Redirect(
            method = "renderLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lyesman/epicfight/client/renderer/patched/item/RenderItemBase;renderItemInHand(Lnet/minecraft/world/item/ItemStack;Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/world/InteractionHand;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/PoseStack;IF)V",
                    ordinal = 0
            ),
            remap = false
    )
    private void efsm$redirectMainHand(RenderItemBase renderer, ItemStack stack, LivingEntityPatch<?> entitypatch,
                                       InteractionHand hand, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                       PoseStack poseStack, int packedLight, float partialTicks) {
        ((MainHandHooks) (Object) this).efsm$mainHand(renderer, stack, entitypatch, hand, poses, buffer, poseStack,
                packedLight, partialTicks);
    }
}
