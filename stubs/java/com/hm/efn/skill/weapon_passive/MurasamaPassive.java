// Stand-in for the EFN mod's MurasamaPassive (optional mod, not available): only the members the mod reaches.
package com.hm.efn.skill.weapon_passive;

import com.hm.efn.gameasset.EFNSKillDataKeys;

import net.minecraft.world.item.ItemStack;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;

/**
 * The HF Murasama's passive: keeps the sheathed flag (drawn when equipped) and shows the sheathed or
 * drawn mesh through the held stack's "murasama_sheath" tag (1 = sheathed).
 */
public class MurasamaPassive extends Skill {
    public MurasamaPassive() {
        super("murasama_passive", 0.0F);
    }

    @Override
    public void onInitiate(SkillContainer container) {
        container.getDataManager().registerData(EFNSKillDataKeys.MURASAMA_SHEATH.get());
        setMurasamaSheathMesh(container, false);
    }

    public void setMurasamaSheathMesh(SkillContainer container, boolean sheathed) {
        ItemStack held = container.getExecutor().getOriginal().m_21205_();
        if (!held.m_41619_()) held.getOrCreateTag().m_128405_("murasama_sheath", sheathed ? 1 : 0);
    }
}
