// Stand-in for the EFN mod's RenderFalchion (optional mod, not available): only the fields the mod reads.
package com.hm.efn.client.renderer;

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

/** Draws the weapon's mesh in the hand. */
public class RenderFalchion extends RenderItemBase {
    private final AssetAccessor<SkinnedMesh> mesh1_main;
    private final ResourceLocation mesh1Texture;
    private final ResourceLocation mesh1TextureL;

    public RenderFalchion(AssetAccessor<SkinnedMesh> mesh, ResourceLocation texture, ResourceLocation glowTexture) {
        this.mesh1_main = mesh;
        this.mesh1Texture = texture;
        this.mesh1TextureL = glowTexture;
    }

    @Override
    public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> entitypatch, InteractionHand hand, OpenMatrix4f[] poses,
                                 MultiBufferSource buffer, PoseStack poseStack, int packedLight, float partialTicks) {
        renderMeshInHand(mesh1_main, mesh1Texture, entitypatch, hand, poses, buffer, poseStack, packedLight);
    }
}
