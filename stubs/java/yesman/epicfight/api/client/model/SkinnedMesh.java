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
 * where its anchor joints (the joints its blades are skinned to) land in the pose stack's space.
 */
public class SkinnedMesh {
    private final String name;
    private final String[] anchorJoints;

    public SkinnedMesh(String name, String... anchorJoints) {
        this.name = name;
        this.anchorJoints = anchorJoints;
    }

    public void draw(PoseStack poseStack, MultiBufferSource buffer, RenderType renderType, int packedLight,
                     float r, float g, float b, float a, int overlay, Armature armature, OpenMatrix4f[] poses) {
        StringBuilder where = new StringBuilder();
        for (String anchor : anchorJoints) {
            Joint joint = armature.searchJointByName(anchor);
            OpenMatrix4f at = joint == null ? new OpenMatrix4f() : poses[joint.getId()];
            Vector3f p = poseStack.m_85850_().m_252922_().transformPosition(at.m30, at.m31, at.m32, new Vector3f());
            where.append(where.length() == 0 ? "" : " and ").append(String.format("(%.3f, %.3f, %.3f)", p.x, p.y, p.z));
        }
        System.out.printf("draw mesh %s [%s] alpha=%.2f at %s%n", name, renderType, a, where);
    }

    @Override
    public String toString() {
        return name;
    }
}
