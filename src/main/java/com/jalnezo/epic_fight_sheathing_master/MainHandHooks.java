/*
 * Mixins implement this interface on a render target, so other code can cast to it and reach the
 * added main-hand render methods. Both take the same Epic Fight inputs: item, entity patch, hand,
 * joint poses, buffers, pose stack, light and partial ticks.
 */
package com.jalnezo.epic_fight_sheathing_master;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Duck interface for the main-hand render hooks added via Mixin.
 */
public interface MainHandHooks {

    /**
     * Receives an explicit RenderItemBase and returns nothing.
     */
    void efsm$mainHand(
            RenderItemBase renderer,
            ItemStack itemstack,
            LivingEntityPatch<?> entitypatch,
            InteractionHand hand,
            OpenMatrix4f[] poses,
            MultiBufferSource buffer,
            PoseStack poseStack,
            int packedLight,
            float partialTicks);

    /**
     * Takes no renderer and returns a boolean whose meaning is set by the implementing mixin.
     */
    boolean efsm$mainHandDeferred(
            ItemStack itemstack,
            LivingEntityPatch<?> entitypatch,
            InteractionHand hand,
            OpenMatrix4f[] poses,
            MultiBufferSource buffer,
            PoseStack poseStack,
            int packedLight,
            float partialTicks);
}
