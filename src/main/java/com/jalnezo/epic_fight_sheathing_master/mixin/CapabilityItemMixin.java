/*
 * Intercepts the third setSkill call inside CapabilityItem.changeWeaponInnateSkill so that a null
 * skill does not clear a BattojutsuPassive while the player has an UchigatanaItem at item indices
 * 0 to 8. Every other call passes through to setSkill unchanged.
 */
package com.jalnezo.epic_fight_sheathing_master.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.skill.BattojutsuPassive;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.item.UchigatanaItem;

@Mixin(CapabilityItem.class)
public abstract class CapabilityItemMixin {

    /**
     * ordinal = 2 picks the third matching setSkill call in the target method, and the trailing
     * PlayerPatch and ItemStack parameters receive that method's own arguments.
     */
    @Redirect(method = "changeWeaponInnateSkill", at = @At(value = "INVOKE", target = "Lyesman/epicfight/skill/SkillContainer;setSkill(Lyesman/epicfight/skill/Skill;)Z", ordinal = 2), remap = false)
    private boolean redirectWeaponPassiveReset(SkillContainer passiveSkillContainer, Skill skill, PlayerPatch playerpatch, ItemStack itemstack) {
        // ホットバーに打刀がある間は抜刀術のパッシブを外さない
        if (skill == null && passiveSkillContainer.getSkill() instanceof BattojutsuPassive && playerpatch.getOriginal() instanceof Player player) {
            if (hasUchigatanaInHotbar(player)) {
                // Returning true reports the set as done while the container keeps its current
                // passive.
                return true;
            }
        }
        // それ以外は通常通りスキルを設定する
        return passiveSkillContainer.setSkill(skill);
    }

    private static boolean hasUchigatanaInHotbar(Player player) {
        // Scans indices 0 to 8 and stops at the first UchigatanaItem, returning false if none
        // match.
        for (int i = 0; i < 9; i++) {
            if (player.m_150109_().m_8020_(i).m_41720_() instanceof UchigatanaItem) {
                return true;
            }
        }
        return false;
    }

}
