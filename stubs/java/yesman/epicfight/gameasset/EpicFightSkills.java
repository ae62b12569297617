// Stand-in for Epic Fight's skill instances (host not available): the skills the stand-in items carry.
package yesman.epicfight.gameasset;

import yesman.epicfight.skill.BattojutsuPassive;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.weaponinnate.BattojutsuSkill;

public final class EpicFightSkills {
    public static final Skill BATTOJUTSU = new BattojutsuSkill();
    public static final Skill BATTOJUTSU_PASSIVE = new BattojutsuPassive();

    private EpicFightSkills() {
    }
}
