package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.jalnezo.epic_fight_sheathing_master.EfnSheathOnEquip;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.skill.SkillContainer;

/**
 * Sheathes the EFN Murasama and HF Blade when their passive skill initiates.
 *
 * <p>Guarded by {@code require = 0} + {@code @Pseudo}, so missing target classes or methods are skipped.
 */
@Pseudo
@Mixin(targets = {
        "com.hm.efn.skill.weapon_passive.MurasamaPassive",
        "com.hm.efn.skill.weapon_passive.HfBladePassive"
}, remap = false)
public abstract class EfnPassiveSheathOnEquipMixin {

    /**
     * @original - {@code MurasamaPassive/HfBladePassive#onInitiate(SkillContainer)}; injected at the tail so the
     *             passive's own initiation runs first.
     */
    @Inject(method = "onInitiate", at = @At("TAIL"), remap = false, require = 0)
    private void efsm$sheathOnEquip(SkillContainer container, CallbackInfo ci) {
        // At runtime this refers to the Murasama or HF Blade passive instance, not the mixin
        // class. It is passed with the container after the passive's own initiation has finished.
        EfnSheathOnEquip.apply(this, container);
    }
}
