// Stand-in for the Avalon mod's RenderAnimationItem (optional mod, not available): only the members the mod reaches.
package com.merlin204.avalon.entity.client.renderer.patch.item;

import com.merlin204.avalon.item.ArmatureItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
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
        drawOnItemArmature(this, mesh, texture, entitypatch, poses, buffer, poseStack, packedLight);
    }

    /**
     * Draws the main-hand item's mesh skinned to the item's own armature at rest, the armature placed so that
     * its Tool_R joint sits where the hand holds items. A main-hand item without its own armature draws nothing.
     */
    public static void drawOnItemArmature(RenderItemBase renderer, AssetAccessor<SkinnedMesh> mesh, ResourceLocation texture,
                                          LivingEntityPatch<?> entitypatch, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                          PoseStack poseStack, int packedLight) {
        if (mesh == null || texture == null || !(entitypatch.getOriginal().m_21205_().m_41720_() instanceof ArmatureItem item)) {
            return;
        }
        Armature armature = item.getArmature().get();
        OpenMatrix4f frame = renderer.getCorrectionMatrix(entitypatch, InteractionHand.MAIN_HAND, poses)
                .mulBack(entitypatch.getArmature().searchJointByName("Tool_R").getToOrigin());
        OpenMatrix4f[] itemPoses = new OpenMatrix4f[armature.getJointNumber()];
        for (int j = 0; j < itemPoses.length; j++) {
            itemPoses[j] = new OpenMatrix4f(frame).mulBack(new OpenMatrix4f(armature.searchJointById(j).getToOrigin()).invert());
        }
        mesh.get().draw(poseStack, buffer, RenderType.m_110458_(texture), packedLight, 1.0F, 1.0F, 1.0F, 1.0F,
                OverlayTexture.f_118083_, armature, itemPoses);
    }
}
