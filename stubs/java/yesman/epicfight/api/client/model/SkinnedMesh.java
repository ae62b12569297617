// Stand-in for Epic Fight's SkinnedMesh (host not available): only what the mod calls.
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * A mesh whose parts follow armature joints. Drawing prints the mesh name, its render type and
 * where its anchor joint (the joint its blade is skinned to) lands in the pose stack's space.
 */
public class SkinnedMesh {
    private final String name;
    private final String anchorJoint;

    public SkinnedMesh(String name, String anchorJoint) {
        this.name = name;
        this.anchorJoint = anchorJoint;
    }

    public void draw(PoseStack poseStack, MultiBufferSource buffer, RenderType renderType, int packedLight,
                     float r, float g, float b, float a, int overlay, Armature armature, OpenMatrix4f[] poses) {
        Joint joint = armature.searchJointByName(anchorJoint);
        OpenMatrix4f at = joint == null ? new OpenMatrix4f() : poses[joint.getId()];
        Vector3f p = poseStack.m_85850_().m_252922_().transformPosition(at.m30, at.m31, at.m32, new Vector3f());
        System.out.printf("draw mesh %s [%s] alpha=%.2f at (%.3f, %.3f, %.3f)%n", name, renderType, a, p.x, p.y, p.z);
    }

    @Override
    public String toString() {
        return name;
    }
}
