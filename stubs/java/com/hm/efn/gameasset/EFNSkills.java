// Stand-in for the EFN mod's skill instances (optional mod, not available): the passives its items carry.
package com.hm.efn.gameasset;

import com.hm.efn.skill.weapon_passive.HfBladePassive;
import com.hm.efn.skill.weapon_passive.MurasamaPassive;

import yesman.epicfight.skill.Skill;

public final class EFNSkills {
    public static final Skill MURASAMA_PASSIVE = new MurasamaPassive();
    public static final Skill HF_BLADE_PASSIVE = new HfBladePassive();

    private EFNSkills() {
    }
}
