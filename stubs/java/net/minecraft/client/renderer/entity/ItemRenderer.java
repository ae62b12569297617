// Stand-in for the host game's ItemRenderer (host not available): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/** Draws item stacks; every item draw of the stand-in ends in {@link #m_115143_}, which prints it. */
public class ItemRenderer {

    private final ItemModelShaper itemModelShaper = new ItemModelShaper();

    public ItemModelShaper m_115103_() {
        return this.itemModelShaper;
    }

    /** Draws the stack with its own model; {@code level} may be null. */
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                          PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) {
        if (stack.m_41619_()) return;
        boolean leftHand = context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        m_115143_(stack, context, leftHand, poseStack, buffer, packedLight, packedOverlay,
                this.itemModelShaper.m_109406_(stack));
    }

    /** Draws the stack with the given model at the pose stack's current pose. */
    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
                          MultiBufferSource buffer, int packedLight, int packedOverlay, BakedModel model) {
        // No screen: the draw is printed with the item, its display context, the left-hand flag and
        // where the item's origin lands (the pose's translation, in blocks from the player's feet).
        Vector3f at = poseStack.m_85850_().m_252922_().transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
        System.out.println("draw " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + " " + context
                + " left=" + leftHand + " at (" + two(at.x) + ", " + two(at.y) + ", " + two(at.z) + ")");
    }

    /** Two decimals, without a "-0.00". */
    private static String two(float v) {
        return String.format(java.util.Locale.ROOT, "%.2f", Math.round(v * 100.0F) / 100.0F + 0.0F);
    }
}
