// Stand-in for the WOM mod's EvilTachiPassive (optional mod, not available): the class the mod looks for on the stack.
package reascer.wom.skill.weaponpassive;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import yesman.epicfight.skill.Skill;

/** The evil tachi's passive: dark smoke rises around its owner. */
public class EvilTachiPassive extends Skill {
    public EvilTachiPassive() {
        super("evil_tachi_passive", 0.0F);
    }

    /** Spawns one puff of smoke at the owner's waist. */
    public void emitSmoke(Player owner) {
        Vec3 p = owner.m_20182_();
        owner.level().m_7106_(ParticleTypes.f_123762_, p.f_82479_, p.f_82480_ + 0.9, p.f_82481_, 0.0, 0.02, 0.0);
    }
}
