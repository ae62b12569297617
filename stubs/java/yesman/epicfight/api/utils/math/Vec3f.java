// Stand-in for Epic Fight's Vec3f (host not available): only what the mod calls.
package yesman.epicfight.api.utils.math;

public class Vec3f {
    public static final Vec3f X_AXIS = new Vec3f(1.0F, 0.0F, 0.0F);
    public static final Vec3f Y_AXIS = new Vec3f(0.0F, 1.0F, 0.0F);
    public static final Vec3f Z_AXIS = new Vec3f(0.0F, 0.0F, 1.0F);

    public float x;
    public float y;
    public float z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
