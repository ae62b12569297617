// Stand-in for Epic Fight's MathUtils (host not available): only what the mod calls.
package yesman.epicfight.api.utils.math;

import com.mojang.blaze3d.vertex.PoseStack;

public final class MathUtils {
    private MathUtils() {
    }

    /** Multiplies the pose stack's current pose by the matrix on the right. */
    public static void mulStack(PoseStack poseStack, OpenMatrix4f matrix) {
        poseStack.m_85850_().m_252922_().mul(matrix.toMatrix4f());
    }
}
