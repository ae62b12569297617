/*
 * Changes only the item argument of the first renderItemInHand call in
 * PatchedItemInHandLayer.renderLayer and leaves the call itself where it is. The handler hands
 * every argument of that call to efsm$mainHandDeferred on the layer. Its boolean result picks
 * which stack the unchanged call then renders: the original, or ItemStack.f_41583_.
 */
package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.jalnezo.epic_fight_sheathing_master.MainHandHooks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Used instead of MainHandRedirectMixin when epicfight_poise redirects the main-hand draw itself:
 * the call stays in place, and only its item is swapped for the empty stack when this mod has
 * already drawn the item (see EfsmMixinPlugin).
 */
@Mixin(PatchedItemInHandLayer.class)
public abstract class MainHandModifyArgMixin {
    /**
     * index = 0 targets the ItemStack argument and ordinal = 0 the first matching call. The
     * handler also receives all of the call's other arguments, so the hook sees the same pose,
     * buffer and light as the draw.
     */
    @ModifyArg(
            method = "renderLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lyesman/epicfight/client/renderer/patched/item/RenderItemBase;renderItemInHand(Lnet/minecraft/world/item/ItemStack;Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/world/InteractionHand;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/PoseStack;IF)V",
                    ordinal = 0
            ),
            index = 0,
            remap = false
    )
    private ItemStack efsm$mainHandItem(ItemStack stack, LivingEntityPatch<?> entitypatch, InteractionHand hand,
                                        OpenMatrix4f[] poses, MultiBufferSource buffer, PoseStack poseStack,
                                        int packedLight, float partialTicks) {
        // The layer is cast through Object to MainHandHooks. At runtime the patched layer has to
        // implement that interface, or this line throws ClassCastException.
        boolean passedThrough = ((MainHandHooks) (Object) this).efsm$mainHandDeferred(stack, entitypatch, hand, poses,
                buffer, poseStack, packedLight, partialTicks);
        // true keeps the stack, so the original call draws it as before. false swaps in
        // ItemStack.f_41583_, so the draw that still runs does not repeat an item the hook has
        // handled.
        return passedThrough ? stack : ItemStack.f_41583_;
    }
}
