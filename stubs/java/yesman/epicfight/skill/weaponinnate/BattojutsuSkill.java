// Stand-in for Epic Fight's BattojutsuSkill (host not available): only what the mod calls.
package yesman.epicfight.skill.weaponinnate;

import yesman.epicfight.skill.Skill;

/** The uchigatana's innate (quick-draw) skill. */
public class BattojutsuSkill extends Skill {
    public BattojutsuSkill() {
        super("battojutsu", 0.0F);
    }
}
