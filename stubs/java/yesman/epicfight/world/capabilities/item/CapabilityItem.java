// Stand-in for Epic Fight's CapabilityItem (host not available): only what the mod calls.
package yesman.epicfight.world.capabilities.item;

import net.minecraft.world.item.ItemStack;

import yesman.epicfight.gameasset.EpicFightSkills;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** What Epic Fight knows about an item: its weapon category, its weapon skills and off-hand use. */
public class CapabilityItem {
    public static final CapabilityItem EMPTY = new CapabilityItem(WeaponCategories.NOT_WEAPON, null, null, false);
    public static final CapabilityItem UCHIGATANA = new CapabilityItem(WeaponCategories.UCHIGATANA,
            EpicFightSkills.BATTOJUTSU, EpicFightSkills.BATTOJUTSU_PASSIVE, false);

    private final WeaponCategory weaponCategory;
    private final Skill innateSkill;
    private final Skill passiveSkill;
    private final boolean canBePlacedOffhand;

    public CapabilityItem(WeaponCategory weaponCategory, Skill innateSkill, Skill passiveSkill, boolean canBePlacedOffhand) {
        this.weaponCategory = weaponCategory;
        this.innateSkill = innateSkill;
        this.passiveSkill = passiveSkill;
        this.canBePlacedOffhand = canBePlacedOffhand;
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public WeaponCategory getWeaponCategory() {
        return weaponCategory;
    }

    public boolean canBePlacedOffhand() {
        return canBePlacedOffhand;
    }

    public Skill getInnateSkill(PlayerPatch<?> playerpatch, ItemStack itemstack) {
        return innateSkill;
    }

    public Skill getPassiveSkill() {
        return passiveSkill;
    }

    /**
     * Puts this item's weapon skills into the player's weapon slots: the innate skill, then the
     * passive, or clears the passive slot when the item has none (third setSkill call).
     */
    public void changeWeaponInnateSkill(PlayerPatch<?> playerpatch, ItemStack itemstack) {
        SkillContainer innate = playerpatch.getSkill(SkillSlots.WEAPON_INNATE);
        SkillContainer passive = playerpatch.getSkill(SkillSlots.WEAPON_PASSIVE);
        innate.setSkill(getInnateSkill(playerpatch, itemstack));
        Skill passiveSkill = getPassiveSkill();
        if (passiveSkill != null) {
            passive.setSkill(passiveSkill);
        } else {
            passive.setSkill(null);
        }
    }

    /** Declaration order matters to callers that iterate an EnumMap of these. */
    public enum WeaponCategories implements WeaponCategory {
        NOT_WEAPON, AXE, FIST, GREATSWORD, HOE, PICKAXE, SHOVEL, SWORD, UCHIGATANA, SPEAR, TACHI, LONGSWORD,
        DAGGER, SHIELD, BOW, CROSSBOW
    }
}
