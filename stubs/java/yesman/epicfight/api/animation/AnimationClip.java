// Stand-in for Epic Fight's AnimationClip (host not available): only what the mod calls.
package yesman.epicfight.api.animation;

import java.util.List;

/** Key poses spread evenly over the clip time; sampling holds the latest key pose. */
public class AnimationClip {
    private final float clipTime;
    private final List<Pose> keyPoses;

    public AnimationClip(float clipTime, List<Pose> keyPoses) {
        this.clipTime = clipTime;
        this.keyPoses = List.copyOf(keyPoses);
    }

    public float getClipTime() {
        return clipTime;
    }

    public Pose getPoseInTime(float time) {
        if (keyPoses.isEmpty()) return new Pose();
        int n = keyPoses.size();
        int i = clipTime <= 0 ? 0 : (int) Math.floor(time / clipTime * n);
        return keyPoses.get(Math.max(0, Math.min(n - 1, i)));
    }
}
