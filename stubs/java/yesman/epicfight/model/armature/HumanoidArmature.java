// Stand-in for Epic Fight's HumanoidArmature (host not available): only what the mod calls.
package yesman.epicfight.model.armature;

import java.util.List;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.model.armature.types.ToolHolderArmature;

/**
 * A biped skeleton with bind positions in blocks, feet at y = 0, facing +Z, right side at -X. The
 * leg joints point down the leg: their bind turns 180 degrees about Z (local +X outward on the right leg).
 */
public class HumanoidArmature extends Armature implements ToolHolderArmature {
    public final Joint torso;
    public final Joint chest;
    public final Joint thighR;
    public final Joint thighL;
    public final Joint handR;
    public final Joint toolR;
    public final Joint handL;
    public final Joint toolL;

    public HumanoidArmature() {
        super(List.of(
                joint("Root", 0, 0.0F, 0.0F, 0.0F),
                joint("Torso", 1, 0.0F, 0.75F, 0.0F),
                joint("Chest", 2, 0.0F, 1.125F, 0.0F),
                joint("Head", 3, 0.0F, 1.5F, 0.0F),
                legJoint("Thigh_R", 4, -0.125F),
                legJoint("Thigh_L", 5, 0.125F),
                joint("Arm_R", 6, -0.375F, 1.375F, 0.0F),
                joint("Hand_R", 7, -0.375F, 0.875F, 0.0F),
                joint("Tool_R", 8, -0.375F, 0.75F, 0.0F),
                joint("Arm_L", 9, 0.375F, 1.375F, 0.0F),
                joint("Hand_L", 10, 0.375F, 0.875F, 0.0F),
                joint("Tool_L", 11, 0.375F, 0.75F, 0.0F)));
        torso = searchJointById(1);
        chest = searchJointById(2);
        thighR = searchJointById(4);
        thighL = searchJointById(5);
        handR = searchJointById(7);
        toolR = searchJointById(8);
        handL = searchJointById(10);
        toolL = searchJointById(11);
    }

    /** A hip joint at height 0.75, turned to point down. */
    private static Joint legJoint(String name, int id, float x) {
        OpenMatrix4f bind = OpenMatrix4f.createTranslation(x, 0.75F, 0.0F).rotateDeg(180.0F, Vec3f.Z_AXIS);
        return new Joint(name, id, bind.invert());
    }

    @Override
    public Joint rightToolJoint() {
        return toolR;
    }

    @Override
    public Joint leftToolJoint() {
        return toolL;
    }
}
