// Stand-in for the host game's PoseStack (host not available): only the members this mod and the other stand-ins call.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of model transforms (JOML matrices); the top entry is the current pose. */
public class PoseStack {

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        this.stack.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = this.stack.peek();
        this.stack.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void m_85836_() {
        pushPose();
    }

    public void popPose() {
        if (this.stack.size() == 1) throw new IllegalStateException("popPose without matching pushPose");
        this.stack.pop();
    }

    public void m_85849_() {
        popPose();
    }

    public Pose last() {
        return this.stack.peek();
    }

    public Pose m_85850_() {
        return last();
    }

    public void translate(float x, float y, float z) {
        this.stack.peek().pose.translate(x, y, z);
    }

    public void m_252880_(float x, float y, float z) {
        translate(x, y, z);
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void m_85837_(double x, double y, double z) {
        translate(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        Pose top = this.stack.peek();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void m_252781_(Quaternionf rotation) {
        mulPose(rotation);
    }

    public void scale(float x, float y, float z) {
        Pose top = this.stack.peek();
        top.pose.scale(x, y, z);
        // Normals transform by the inverse transpose: for a scale that is the inverse scale,
        // and a uniform scale only keeps its sign once normals are renormalised.
        if (x == y && y == z) {
            if (x < 0.0F) top.normal.scale(-1.0F);
        } else if (x != 0.0F && y != 0.0F && z != 0.0F) {
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void m_85841_(float x, float y, float z) {
        scale(x, y, z);
    }

    /** One stack entry: the position matrix and the normal matrix. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return this.pose;
        }

        public Matrix4f m_252922_() {
            return this.pose;
        }

        public Matrix3f normal() {
            return this.normal;
        }

        public Matrix3f m_252943_() {
            return this.normal;
        }
    }
}
