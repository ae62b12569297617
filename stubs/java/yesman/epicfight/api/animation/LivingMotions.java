// Stand-in for Epic Fight's LivingMotions (host not available): only what the mod calls.
package yesman.epicfight.api.animation;

public enum LivingMotions implements LivingMotion {
    IDLE, CLIMB
}
