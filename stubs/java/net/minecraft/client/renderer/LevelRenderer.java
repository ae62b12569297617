// Stand-in for the host game's LevelRenderer (host not available): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public final class LevelRenderer {

    private LevelRenderer() {}

    /** Draws the edges of a box in the given colour at the pose stack's current pose. */
    public static void m_109646_(PoseStack poseStack, VertexConsumer lines, AABB box,
                                 float red, float green, float blue, float alpha) {
        // No screen: the box is printed with the translation of the current pose (camera offset).
        Vector3f offset = poseStack.m_85850_().m_252922_().getTranslation(new Vector3f());
        System.out.printf(Locale.ROOT, "line box (%.3f, %.3f, %.3f) to (%.3f, %.3f, %.3f) shifted by (%.3f, %.3f, %.3f)"
                + " rgba (%.2f, %.2f, %.2f, %.2f)%n", box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                offset.x, offset.y, offset.z, red, green, blue, alpha);
    }
}
