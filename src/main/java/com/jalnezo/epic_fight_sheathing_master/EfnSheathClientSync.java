/*
 * Client-side tick hook that keeps the murasama_sheath value at 1 on the held stack whose id is
 * efn:hf_murasama or efn:hf_blade, but only while the local player's weapon-passive skill data
 * holds true under the MURASAMA_SHEATH key, which is looked up by reflection. onClientTick
 * resolves the stack and its id string once per tick, and reassertTag does every check and the
 * write. Nothing here ever writes a value other than 1 or clears it.
 */
package com.jalnezo.epic_fight_sheathing_master;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillDataKey;
import yesman.epicfight.skill.SkillSlots;

@Mod.EventBusSubscriber(modid = "epic_fight_sheathing_master", value = Dist.CLIENT)
public final class EfnSheathClientSync {
    private EfnSheathClientSync() {}

    /**
     * The cheap checks run first (config flag, the two ids, a non-null compound, value already 1),
     * so the reflective lookup only happens when a write might be needed. A null compound from
     * m_41783_ leaves the stack alone, because this method only updates a compound that already
     * exists.
     */
    private static void reassertTag(ItemStack stack, String id) {
        if (!Config.efnMurasamaSheathOnEquip) return;
        if (!id.equals("efn:hf_murasama") && !id.equals("efn:hf_blade")) return;
        if (stack.m_41783_() == null) return;
        if (stack.m_41783_().m_128451_("murasama_sheath") == 1) return;
        // Any throwable in this block ends the attempt silently, and the next tick tries again.
        // That includes ClassNotFoundException or NoSuchFieldException when the reflected class or
        // field is absent, and ClassCastException from the casts.
        try {
            LocalPlayerPatch patch = ClientEngine.getInstance().getPlayerPatch();
            if (patch == null) return;
            SkillContainer container = patch.getSkill(SkillSlots.WEAPON_PASSIVE);
            if (container == null || container.isEmpty()) return;
            // The static field holds a RegistryObject, so get(null) reads the field and .get()
            // resolves the actual key. The unchecked cast assumes the key is Boolean-valued.
            Object obj = Class.forName("com.hm.efn.gameasset.EFNSKillDataKeys")
                .getField("MURASAMA_SHEATH").get(null);
            @SuppressWarnings("unchecked")
            SkillDataKey<Boolean> key = (SkillDataKey<Boolean>) ((RegistryObject<?>) obj).get();
            // Boolean.TRUE.equals treats a null value as false, so only a stored true causes the
            // write.
            if (container.getDataManager().hasData(key)
                    && Boolean.TRUE.equals(container.getDataManager().getDataValue(key))) {
                stack.m_41783_().m_128405_("murasama_sheath", 1);
            }
        } catch (Throwable ignored) {
            // EFN 非導入・API 差分時は無音
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the check runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // f_91074_ is null when no player is loaded, and the tick is skipped.
        if (mc.f_91074_ == null) return;
        ItemStack stack = mc.f_91074_.m_21205_();
        // String.valueOf yields text such as efn:hf_murasama for the plain string comparisons in
        // reassertTag.
        String id = String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        reassertTag(stack, id);
    }
}
