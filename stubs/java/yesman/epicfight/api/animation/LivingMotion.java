// Stand-in for Epic Fight's LivingMotion (host not available): only what the mod calls.
package yesman.epicfight.api.animation;

public interface LivingMotion {
}
