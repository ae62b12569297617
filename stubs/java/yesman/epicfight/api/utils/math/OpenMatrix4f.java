// Stand-in for Epic Fight's OpenMatrix4f (host not available): only what the mod calls.
package yesman.epicfight.api.utils.math;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A 4x4 float matrix. Field mCR is column C, row R (m30, m31, m32 hold the translation), the same
 * layout as JOML. Instance operations multiply on the right ("this = this x op") unless named
 * mulFront.
 */
public class OpenMatrix4f {
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public OpenMatrix4f() {
        setIdentity();
    }

    public OpenMatrix4f(OpenMatrix4f src) {
        load(src);
    }

    public OpenMatrix4f setIdentity() {
        return set(new Matrix4f());
    }

    public OpenMatrix4f load(OpenMatrix4f src) {
        m00 = src.m00; m01 = src.m01; m02 = src.m02; m03 = src.m03;
        m10 = src.m10; m11 = src.m11; m12 = src.m12; m13 = src.m13;
        m20 = src.m20; m21 = src.m21; m22 = src.m22; m23 = src.m23;
        m30 = src.m30; m31 = src.m31; m32 = src.m32; m33 = src.m33;
        return this;
    }

    private OpenMatrix4f set(Matrix4f m) {
        m00 = m.m00(); m01 = m.m01(); m02 = m.m02(); m03 = m.m03();
        m10 = m.m10(); m11 = m.m11(); m12 = m.m12(); m13 = m.m13();
        m20 = m.m20(); m21 = m.m21(); m22 = m.m22(); m23 = m.m23();
        m30 = m.m30(); m31 = m.m31(); m32 = m.m32(); m33 = m.m33();
        return this;
    }

    /** A JOML copy of this matrix. */
    public Matrix4f toMatrix4f() {
        return new Matrix4f(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33);
    }

    /** this = this x right */
    public OpenMatrix4f mulBack(OpenMatrix4f right) {
        return set(toMatrix4f().mul(right.toMatrix4f()));
    }

    /** this = left x this */
    public OpenMatrix4f mulFront(OpenMatrix4f left) {
        return set(left.toMatrix4f().mul(toMatrix4f()));
    }

    public OpenMatrix4f translate(float x, float y, float z) {
        return set(toMatrix4f().translate(x, y, z));
    }

    /** Rotation by an angle in radians about an axis, applied on the right. */
    public OpenMatrix4f rotate(float radians, Vec3f axis) {
        return set(toMatrix4f().rotate(radians, new Vector3f(axis.x, axis.y, axis.z).normalize()));
    }

    public OpenMatrix4f rotateDeg(float degrees, Vec3f axis) {
        return rotate((float) Math.toRadians(degrees), axis);
    }

    public OpenMatrix4f scale(float x, float y, float z) {
        return set(toMatrix4f().scale(x, y, z));
    }

    public OpenMatrix4f invert() {
        return set(toMatrix4f().invert());
    }

    /** Normalises the three axis columns, keeping rotation and translation. */
    public OpenMatrix4f removeScale() {
        Vec3f s = toScaleVector();
        return scale(s.x == 0 ? 1 : 1 / s.x, s.y == 0 ? 1 : 1 / s.y, s.z == 0 ? 1 : 1 / s.z);
    }

    public Vec3f toTranslationVector() {
        return new Vec3f(m30, m31, m32);
    }

    /** Lengths of the three axis columns. */
    public Vec3f toScaleVector() {
        Vector3f s = toMatrix4f().getScale(new Vector3f());
        return new Vec3f(s.x, s.y, s.z);
    }

    public static Quaternionf toQuaternion(OpenMatrix4f m) {
        return m.toMatrix4f().getNormalizedRotation(new Quaternionf());
    }

    public static OpenMatrix4f fromQuaternion(Quaternionf q) {
        return new OpenMatrix4f().set(new Matrix4f().rotation(q));
    }

    public static OpenMatrix4f createTranslation(float x, float y, float z) {
        return new OpenMatrix4f().translate(x, y, z);
    }

    public static OpenMatrix4f createRotatorDeg(float degrees, Vec3f axis) {
        return new OpenMatrix4f().rotateDeg(degrees, axis);
    }

    @Override
    public String toString() {
        return toMatrix4f().toString();
    }
}
