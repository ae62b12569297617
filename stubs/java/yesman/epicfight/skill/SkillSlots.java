// Stand-in for Epic Fight's SkillSlots (host not available): only what the mod calls.
package yesman.epicfight.skill;

public enum SkillSlots {
    WEAPON_INNATE, WEAPON_PASSIVE
}
