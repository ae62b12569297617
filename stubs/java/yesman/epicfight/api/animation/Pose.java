// Stand-in for Epic Fight's Pose (host not available): only what the mod calls.
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Per-joint transforms, by joint name, applied on top of each joint's bind transform. */
public class Pose {
    private final Map<String, OpenMatrix4f> transforms = new HashMap<>();

    public Pose put(String jointName, OpenMatrix4f transform) {
        transforms.put(jointName, transform);
        return this;
    }

    /** The joint's transform, or null when the pose leaves the joint at rest. */
    public OpenMatrix4f get(String jointName) {
        return transforms.get(jointName);
    }
}
