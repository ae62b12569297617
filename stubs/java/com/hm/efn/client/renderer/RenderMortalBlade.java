// Stand-in for the EFN mod's RenderMortalBlade (optional mod, not available): only the members the mod reaches.
package com.hm.efn.client.renderer;

import com.merlin204.avalon.entity.client.renderer.patch.item.RenderAnimationItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * An animated two-form weapon drawn on its own armature (as Avalon's RenderAnimationItem); the second form is
 * used while the main-hand stack's "form" tag is 2.
 */
public class RenderMortalBlade extends RenderItemBase {
    private final AssetAccessor<SkinnedMesh> mesh1_sheath;
    private final ResourceLocation mesh1SheathTexture;
    private final ResourceLocation mesh1SheathTextureL;
    private final AssetAccessor<SkinnedMesh> mesh2_sheath;
    private final ResourceLocation mesh2SheathTexture;
    private final ResourceLocation mesh2SheathTextureL;

    public RenderMortalBlade(AssetAccessor<SkinnedMesh> mesh1, ResourceLocation texture1, ResourceLocation glow1,
                             AssetAccessor<SkinnedMesh> mesh2, ResourceLocation texture2, ResourceLocation glow2) {
        this.mesh1_sheath = mesh1;
        this.mesh1SheathTexture = texture1;
        this.mesh1SheathTextureL = glow1;
        this.mesh2_sheath = mesh2;
        this.mesh2SheathTexture = texture2;
        this.mesh2SheathTextureL = glow2;
    }

    public boolean shouldUseMesh2(LivingEntityPatch<?> entitypatch) {
        CompoundTag tag = entitypatch.getOriginal().m_21205_().m_41783_();
        return tag != null && tag.m_128451_("form") == 2;
    }

    @Override
    public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> entitypatch, InteractionHand hand, OpenMatrix4f[] poses,
                                 MultiBufferSource buffer, PoseStack poseStack, int packedLight, float partialTicks) {
        renderAnimationItem(entitypatch, poses, buffer, poseStack, packedLight, partialTicks);
    }

    public void renderAnimationItem(LivingEntityPatch<?> entitypatch, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                    PoseStack poseStack, int packedLight, float partialTicks) {
        boolean second = shouldUseMesh2(entitypatch);
        RenderAnimationItem.drawOnItemArmature(this, second ? mesh2_sheath : mesh1_sheath,
                second ? mesh2SheathTexture : mesh1SheathTexture, entitypatch, poses, buffer, poseStack, packedLight);
    }
}
