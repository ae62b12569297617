// Stand-in for Epic Fight's StaticAnimation (host not available): only what the mod calls.
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationClip;

public class StaticAnimation {
    private final String name;
    private final AnimationClip clip;

    public StaticAnimation(String name, AnimationClip clip) {
        this.name = name;
        this.clip = clip;
    }

    public AnimationClip getAnimationClip() {
        return clip;
    }

    @Override
    public String toString() {
        return name;
    }
}
