// Stand-in for the Avalon mod's RenderMeshItem (optional mod, not available): only the fields the mod reads.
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

/** Draws the item's mesh in the hand. */
public class RenderMeshItem extends RenderItemBase {
    private final AssetAccessor<SkinnedMesh> mesh_main;
    private final ResourceLocation texture;
    private final ResourceLocation texture_l;

    public RenderMeshItem(AssetAccessor<SkinnedMesh> mesh, ResourceLocation texture, ResourceLocation glowTexture) {
        this.mesh_main = mesh;
        this.texture = texture;
        this.texture_l = glowTexture;
    }

    @Override
    public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> entitypatch, InteractionHand hand, OpenMatrix4f[] poses,
                                 MultiBufferSource buffer, PoseStack poseStack, int packedLight, float partialTicks) {
        renderMeshInHand(mesh_main, texture, entitypatch, hand, poses, buffer, poseStack, packedLight);
    }
}
