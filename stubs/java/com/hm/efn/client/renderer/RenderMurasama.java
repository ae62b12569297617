// Stand-in for the EFN mod's RenderMurasama (optional mod, not available): only the fields the mod reads.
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
public class RenderMurasama extends RenderItemBase {
    private final AssetAccessor<SkinnedMesh> mesh2_main;
    private final ResourceLocation mesh2Texture;
    private final ResourceLocation mesh2TextureL;

    public RenderMurasama(AssetAccessor<SkinnedMesh> mesh, ResourceLocation texture, ResourceLocation glowTexture) {
        this.mesh2_main = mesh;
        this.mesh2Texture = texture;
        this.mesh2TextureL = glowTexture;
    }

    @Override
    public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> entitypatch, InteractionHand hand, OpenMatrix4f[] poses,
                                 MultiBufferSource buffer, PoseStack poseStack, int packedLight, float partialTicks) {
        renderMeshInHand(mesh2_main, mesh2Texture, entitypatch, hand, poses, buffer, poseStack, packedLight);
    }
}
