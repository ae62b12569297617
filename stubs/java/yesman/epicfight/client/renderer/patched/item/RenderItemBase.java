// Stand-in for Epic Fight's RenderItemBase (host not available): only what the mod calls.
package yesman.epicfight.client.renderer.patched.item;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Draws an item held by an Epic Fight entity: at the pose of the joint holding that hand,
 * corrected by the transform kept for that joint's name (this renderer's own, else the global one).
 */
public class RenderItemBase {
    /** Held-item corrections by joint name: blades point forward out of the fist; on the chest they lie across the back. */
    private static final Map<String, OpenMatrix4f> GLOBAL_MAINHAND_ITEM_TRANSFORMS = Map.of(
            "Tool_R", OpenMatrix4f.createRotatorDeg(-90.0F, Vec3f.X_AXIS),
            "Tool_L", OpenMatrix4f.createRotatorDeg(-90.0F, Vec3f.X_AXIS),
            "Chest", OpenMatrix4f.createTranslation(0.0F, 0.0F, -0.2F).rotateDeg(180.0F, Vec3f.Y_AXIS).rotateDeg(45.0F, Vec3f.Z_AXIS));
    private static ItemInHandRenderer itemInHandRenderer;

    private final boolean alwaysInHand;
    private final Map<String, OpenMatrix4f> mainhandCorrectionTransforms;

    public RenderItemBase() {
        this(false, Map.of());
    }

    public RenderItemBase(boolean alwaysInHand, Map<String, OpenMatrix4f> mainhandCorrectionTransforms) {
        this.alwaysInHand = alwaysInHand;
        this.mainhandCorrectionTransforms = mainhandCorrectionTransforms;
        if (itemInHandRenderer == null) {
            itemInHandRenderer = new ItemInHandRenderer(Minecraft.m_91087_().m_91291_());
        }
    }

    /** The pose of the joint holding the hand's item, times the correction for that joint. */
    public OpenMatrix4f getCorrectionMatrix(LivingEntityPatch<?> entitypatch, InteractionHand hand, OpenMatrix4f[] poses) {
        Joint joint = entitypatch.getParentJointOfHand(hand);
        OpenMatrix4f matrix = new OpenMatrix4f(poses[joint.getId()]);
        OpenMatrix4f correction = mainhandCorrectionTransforms.getOrDefault(joint.getName(),
                GLOBAL_MAINHAND_ITEM_TRANSFORMS.get(joint.getName()));
        return correction == null ? matrix : matrix.mulBack(correction);
    }

    public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> entitypatch, InteractionHand hand, OpenMatrix4f[] poses,
                                 MultiBufferSource buffer, PoseStack poseStack, int packedLight, float partialTicks) {
        boolean left = hand == InteractionHand.OFF_HAND;
        poseStack.m_85836_();
        MathUtils.mulStack(poseStack, getCorrectionMatrix(entitypatch, hand, poses));
        itemInHandRenderer.m_269530_(entitypatch.getOriginal(), stack,
                left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                left, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

    /** For mesh renderers: draws the mesh skinned to the entity's armature, the hand's tool joint at the corrected pose. */
    protected void renderMeshInHand(AssetAccessor<SkinnedMesh> mesh, ResourceLocation texture, LivingEntityPatch<?> entitypatch,
                                    InteractionHand hand, OpenMatrix4f[] poses, MultiBufferSource buffer, PoseStack poseStack,
                                    int packedLight) {
        if (mesh == null || texture == null) return;
        OpenMatrix4f[] drawPoses = poses.clone();
        Joint joint = entitypatch.getParentJointOfHand(hand);
        drawPoses[joint.getId()] = getCorrectionMatrix(entitypatch, hand, poses);
        mesh.get().draw(poseStack, buffer, RenderType.m_110458_(texture), packedLight, 1.0F, 1.0F, 1.0F, 1.0F,
                OverlayTexture.f_118083_, entitypatch.getArmature(), drawPoses);
    }
}
