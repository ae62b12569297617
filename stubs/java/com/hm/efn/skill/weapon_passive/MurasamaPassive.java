// Stand-in for the EFN mod's MurasamaPassive (optional mod, not available): only the members the mod reaches.
package com.hm.efn.skill.weapon_passive;

import java.util.Map;
import java.util.WeakHashMap;

import com.hm.efn.gameasset.EFNSKillDataKeys;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;

/** The HF Murasama's passive: keeps the sheathed flag and which mesh (sheathed or drawn) the weapon shows. */
public class MurasamaPassive extends Skill {
    private final Map<SkillContainer, Boolean> sheathMesh = new WeakHashMap<>();

    public MurasamaPassive() {
        super("murasama_passive", 0.0F);
    }

    @Override
    public void onInitiate(SkillContainer container) {
        container.getDataManager().registerData(EFNSKillDataKeys.MURASAMA_SHEATH.get());
    }

    public void setMurasamaSheathMesh(SkillContainer container, boolean sheathed) {
        sheathMesh.put(container, sheathed);
    }

    public boolean isSheathMesh(SkillContainer container) {
        return Boolean.TRUE.equals(sheathMesh.get(container));
    }
}
