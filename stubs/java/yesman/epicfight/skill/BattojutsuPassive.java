// Stand-in for Epic Fight's BattojutsuPassive (host not available): only what the mod calls.
package yesman.epicfight.skill;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** The uchigatana's passive: each time its resource is filled the blade is sheathed, with an animation. */
public class BattojutsuPassive extends Skill {
    public static final AssetAccessor<StaticAnimation> SHEATH_ANIMATION = AnimationManager.register(
            new ResourceLocation("epicfight", "biped/skill/battojutsu_sheath"),
            new StaticAnimation("battojutsu_sheath", new AnimationClip(0.5F, java.util.List.of())));

    public BattojutsuPassive() {
        super("battojutsu_passive", 1.0F);
    }

    @Override
    public void setConsumption(SkillContainer container, float value) {
        super.setConsumption(container, value);
        ServerPlayerPatch executor = container.getServerExecutor();
        if (container.getResource() >= getConsumption() && executor != null) {
            executor.playAnimationInClientSide(SHEATH_ANIMATION, 0.0F);
        }
    }
}
