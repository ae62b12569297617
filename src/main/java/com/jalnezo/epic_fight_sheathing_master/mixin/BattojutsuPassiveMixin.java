package com.jalnezo.epic_fight_sheathing_master.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.skill.BattojutsuPassive;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.item.UchigatanaItem;

/**
 * Plays the Battojutsu sheath animation from {@code setConsumption} only when the player's main hand really holds an
 * Uchigatana.
 */
@Mixin(BattojutsuPassive.class)
public abstract class BattojutsuPassiveMixin {

    /**
     * @original - {@code yesman.epicfight.skill.BattojutsuPassive#setConsumption}
     */
    @Redirect(method = "setConsumption", at = @At(value = "INVOKE", target = "Lyesman/epicfight/world/capabilities/entitypatch/player/ServerPlayerPatch;playAnimationInClientSide(Lyesman/epicfight/api/asset/AssetAccessor;F)V"), remap = false)
    private void redirectSheathAnimation(ServerPlayerPatch executor, AssetAccessor<? extends StaticAnimation> animation, float transitionTimeModifier) {
        // If the player's main hand is truly an Uchigatana, play the animation as usual
        if (((ServerPlayer) executor.getOriginal()).m_21205_().m_41720_() instanceof UchigatanaItem)
            executor.playAnimationInClientSide(animation, transitionTimeModifier);
    }
}
