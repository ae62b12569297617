// Stand-in for Epic Fight's Armature (host not available): only what the mod calls.
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Joints by id and name, and the current pose: for each joint its model-space transform
 * (bind transform at rest, bind x pose transform once posed).
 */
public class Armature {
    private final Joint[] joints;
    private final Map<String, Joint> byName = new HashMap<>();
    private final OpenMatrix4f[] poseMatrices;

    public Armature(List<Joint> joints) {
        this.joints = new Joint[joints.size()];
        for (Joint j : joints) {
            this.joints[j.getId()] = j;
            byName.put(j.getName(), j);
        }
        this.poseMatrices = new OpenMatrix4f[this.joints.length];
        setPose(new Pose());
    }

    /** Builds a joint at a model-space bind position (no bind rotation). */
    protected static Joint joint(String name, int id, float x, float y, float z) {
        return new Joint(name, id, OpenMatrix4f.createTranslation(-x, -y, -z));
    }

    public Joint searchJointByName(String name) {
        return byName.get(name);
    }

    public Joint searchJointById(int id) {
        return id >= 0 && id < joints.length ? joints[id] : null;
    }

    public int getJointNumber() {
        return joints.length;
    }

    public void setPose(Pose pose) {
        for (Joint j : joints) {
            OpenMatrix4f bind = new OpenMatrix4f(j.getToOrigin()).invert();
            OpenMatrix4f t = pose.get(j.getName());
            poseMatrices[j.getId()] = t == null ? bind : bind.mulBack(t);
        }
    }

    public OpenMatrix4f[] getPoseMatrices() {
        return poseMatrices;
    }
}
