// Stand-in for the EFN mod's client assets (optional mod, not available): its weapon meshes and textures, the
// armatures of its weapons that have their own, and the idle clips the mod samples.
package com.hm.efn.client;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

public final class EfnAssets {
    private EfnAssets() {
    }

    /** The weapon's mesh; its grips (one per blade) are skinned to the joints named. */
    public static AssetAccessor<SkinnedMesh> mesh(String name, String... gripJoints) {
        SkinnedMesh mesh = new SkinnedMesh("efn:" + name, gripJoints);
        return () -> mesh;
    }

    public static ResourceLocation texture(String name) {
        return new ResourceLocation("efn", "textures/item/" + name + ".png");
    }

    /**
     * A sword's own armature: Torso and Tool_R at the player's bind places (the grip sits where the hand holds
     * items), its sheath and its blade. Bind positions in blocks, model space.
     */
    public static AssetAccessor<Armature> swordArmature() {
        Armature armature = new Armature(List.of(joint("Root", 0, 0, 0, 0), joint("Torso", 1, 0, 0.75F, 0),
                joint("Tool_R", 2, -0.375F, 0.75F, 0), joint("Sheath1", 3, -0.375F, 0.75F, 0.2F),
                joint("Blade", 4, -0.375F, 0.75F, 0.6F)));
        return () -> armature;
    }

    /** The claws' armature: both hands, and on each a claw with its tip ("_R"/"_L" joints follow that hand). */
    public static AssetAccessor<Armature> clawArmature() {
        Armature armature = new Armature(List.of(joint("Root", 0, 0, 0, 0),
                joint("Hand_R", 1, -0.375F, 0.875F, 0), joint("Claw_R", 2, -0.375F, 0.7F, 0.05F),
                joint("Claw_R.001", 3, -0.375F, 0.6F, 0.1F), joint("Hand_L", 4, 0.375F, 0.875F, 0),
                joint("Claw_L", 5, 0.375F, 0.7F, 0.05F), joint("Claw_L.001", 6, 0.375F, 0.6F, 0.1F)));
        return () -> armature;
    }

    /**
     * The idle clips, each two key poses over two seconds: the broadblade's blade sways; the kusabimaru hangs at
     * the left hip (its grip, sheath and blade moved there), its blade swaying; the claw tips curl.
     */
    public static void registerAnimations(Armature sword) {
        OpenMatrix4f hip = OpenMatrix4f.createTranslation(0.3F, 0.85F, 0.05F).rotateDeg(120.0F, Vec3f.X_AXIS)
                .translate(0.375F, -0.75F, 0);
        OpenMatrix4f sway = OpenMatrix4f.createRotatorDeg(4.0F, Vec3f.X_AXIS);
        clip("efn:biped/broadblade/broadblade_idle", new Pose(), new Pose().put("Blade", sway));
        clip("efn:biped/sekiro/kusabimaru/kusabimaru_idle", moved(sword, hip, "Tool_R", "Sheath1", "Blade"),
                moved(sword, hip, "Tool_R", "Sheath1").put("Blade", moved(sword, hip, "Blade").get("Blade").mulBack(sway)));
        OpenMatrix4f curl = OpenMatrix4f.createRotatorDeg(10.0F, Vec3f.X_AXIS);
        clip("efn:biped/nf_claw/nf_claw_idle", new Pose(), new Pose().put("Claw_R.001", curl).put("Claw_L.001", curl));
    }

    private static Joint joint(String name, int id, float x, float y, float z) {
        return new Joint(name, id, OpenMatrix4f.createTranslation(-x, -y, -z));
    }

    /** A pose moving the named joints rigidly by a model-space transform. */
    private static Pose moved(Armature armature, OpenMatrix4f move, String... joints) {
        Pose pose = new Pose();
        for (String name : joints) {
            OpenMatrix4f toOrigin = armature.searchJointByName(name).getToOrigin();
            pose.put(name, new OpenMatrix4f(toOrigin).mulBack(move).mulBack(new OpenMatrix4f(toOrigin).invert()));
        }
        return pose;
    }

    private static void clip(String name, Pose... keyPoses) {
        AnimationManager.register(new ResourceLocation(name), new StaticAnimation(name, new AnimationClip(2.0F, List.of(keyPoses))));
    }
}
