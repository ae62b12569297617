// Stand-in for the Avalon mod's RenderAnimationItem (optional mod, not available): only the members the mod reaches.
package com.merlin204.avalon.entity.client.renderer.patch.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws an item that has its own armature and animations. */
public class RenderAnimationItem extends RenderItemBase {
    private final AssetAccessor<SkinnedMesh> mesh;
    private final ResourceLocation texture;
    private final ResourceLocation texture_l;

    public RenderAnimationItem(AssetAccessor<SkinnedMesh> mesh, ResourceLocation texture, ResourceLocation glowTexture) {
        this.mesh = mesh;
        this.texture = texture;
        this.texture_l = glowTexture;
    }

    @Override
    public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> entitypatch, InteractionHand hand, OpenMatrix4f[] poses,
                                 MultiBufferSource buffer, PoseStack poseStack, int packedLight, float partialTicks) {
        renderAnimationItem(entitypatch, poses, buffer, poseStack, packedLight, partialTicks);
    }

    public void renderAnimationItem(LivingEntityPatch<?> entitypatch, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                    PoseStack poseStack, int packedLight, float partialTicks) {
        renderMeshInHand(mesh, texture, entitypatch, InteractionHand.MAIN_HAND, poses, buffer, poseStack, packedLight);
    }
}
