// Stand-in for the host game's PoseStack (host not available): only the members this mod and the other stand-ins call.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of model transforms (JOML matrices); the top entry is the current pose. */
public class PoseStack {

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        this.stack.push(new Pose(new Matrix4f()));
    }

    /** pushPose */
    public void m_85836_() {
        this.stack.push(new Pose(new Matrix4f(this.stack.peek().pose)));
    }

    /** popPose */
    public void m_85849_() {
        if (this.stack.size() == 1) throw new IllegalStateException("popPose without matching pushPose");
        this.stack.pop();
    }

    /** last */
    public Pose m_85850_() {
        return this.stack.peek();
    }

    /** translate */
    public void m_252880_(float x, float y, float z) {
        this.stack.peek().pose.translate(x, y, z);
    }

    /** translate (doubles) */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    /** mulPose */
    public void m_252781_(Quaternionf rotation) {
        this.stack.peek().pose.rotate(rotation);
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        this.stack.peek().pose.scale(x, y, z);
    }

    /** One stack entry: the position matrix. */
    public static final class Pose {
        final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        /** pose */
        public Matrix4f m_252922_() {
            return this.pose;
        }
    }
}
