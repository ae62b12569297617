// Stand-in for Epic Fight's PatchedItemInHandLayer (host not available): only what the mod calls.
package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws the items in an Epic Fight entity's hands: the main hand, then the off hand when it is held there. */
public class PatchedItemInHandLayer {

    @SuppressWarnings("rawtypes")
    public void renderLayer(LivingEntityPatch entitypatch, LivingEntity entityliving, RenderLayer vanillaLayer,
                            PoseStack postStack, MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses,
                            float bob, float yRot, float xRot, float partialTicks) {
        ItemStack mainhand = entityliving.m_21205_();
        ItemStack offhand = entityliving.m_21206_();
        if (!mainhand.m_41619_()) {
            RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(mainhand);
            renderer.renderItemInHand(mainhand, entitypatch, InteractionHand.MAIN_HAND, poses, buffer, postStack,
                    packedLight, partialTicks);
        }
        if (!offhand.m_41619_() && entitypatch.isOffhandItemValid()) {
            RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(offhand);
            renderer.renderItemInHand(offhand, entitypatch, InteractionHand.OFF_HAND, poses, buffer, postStack,
                    packedLight, partialTicks);
        }
    }
}
