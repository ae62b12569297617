/*
 * Makes the weapon passive start in the sheathed state on the server, then holds that state for a
 * short settling window. apply receives the passive object and its container. It sets the
 * reflected MURASAMA_SHEATH key to true with a sync to the player, calls the passive's
 * setMurasamaSheathMesh by reflection, refreshes the living motion and stores the player's UUID in
 * SETTLING with 20 ticks. onPlayerTick counts that entry down once per server player tick. On
 * chosen ticks it refreshes motion, re-syncs the flag and forces murasama_sheath to 1 on the held
 * stack. It drops the entry when the window expires, when the flag is no longer true, or when
 * anything throws.
 */
package com.jalnezo.epic_fight_sheathing_master;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillDataKey;
import yesman.epicfight.skill.SkillDataManager;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

@Mod.EventBusSubscriber(modid = "epic_fight_sheathing_master")
public final class EfnSheathOnEquip {
    private static final String TAG = "murasama_sheath";
    /**
     * Length of the settling window; the tick checks in onPlayerTick are written as offsets from
     * it, so changing it moves all of them together.
     */
    private static final int SETTLE_TICKS = 20;

    /**
     * Remaining settling ticks per player UUID; apply puts entries, and onPlayerTick counts them
     * down and removes them.
     */
    private static final Map<UUID, Integer> SETTLING = new ConcurrentHashMap<>();
    /** On failure we do not alter any EFN behaviour (EFN default at worst). */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set after the first failure in apply is logged, so later failures stay silent for as long as
     * the class is loaded.
     */
    private static boolean failureLogged = false;

    private EfnSheathOnEquip() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The isEmpty check lets every player tick leave at once when no one is settling.
        if (event.phase != TickEvent.Phase.END || SETTLING.isEmpty()) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        Integer left = SETTLING.get(player.m_20148_());
        if (left == null) return;
        // Countdown trace: apply stores 20, the first handled tick sees 20 and stores 19, and so
        // on. A tick that sees 1 removes the entry and does nothing else, so the body below runs
        // for left values 20 down to 2.
        if (left <= 1) { SETTLING.remove(player.m_20148_()); return; }
        SETTLING.put(player.m_20148_(), left - 1);
        try {
            ItemStack stack = player.m_21205_();
            // An empty stack or a null compound ends this tick but keeps the entry, so later ticks
            // in the window try again.
            if (stack.m_41619_() || stack.m_41783_() == null) return;
            ServerPlayerPatch patch = EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class);
            if (patch == null) return;
            SkillContainer container = patch.getSkill(SkillSlots.WEAPON_PASSIVE);
            if (container == null || container.isEmpty()) return;

            Object obj = Class.forName("com.hm.efn.gameasset.EFNSKillDataKeys")
                .getField("MURASAMA_SHEATH").get(null);
            @SuppressWarnings("unchecked")
            SkillDataKey<Boolean> key = (SkillDataKey<Boolean>) ((RegistryObject<?>) obj).get();
            SkillDataManager data = container.getDataManager();

            // left is the value before the decrement, so the motion refresh happens when left is
            // 19 and 16, which are the second and fifth handled ticks.
            if (left == (SETTLE_TICKS - 1) || left == (SETTLE_TICKS - 4)) {
                // Refresh the living motion from the currently held item.
                patch.modifyLivingMotionByCurrentItem(false);
            }

            // Once the data manager lacks the key or holds anything but true, the window ends
            // early and the stack is not touched.
            if (!data.hasData(key) || !Boolean.TRUE.equals(data.getDataValue(key))) {
                SETTLING.remove(player.m_20148_()); return;
            }

            // Re-sync the sheathed flag to the player on a few of the settling ticks.
            if (left == (SETTLE_TICKS - 2) || left == (SETTLE_TICKS - 5)
                    || left == (SETTLE_TICKS - 9) || left == (SETTLE_TICKS - 14)) {
                data.setDataSync(key, Boolean.TRUE, player);
            }
            // Also force the item tag.
            if (stack.m_41783_().m_128451_(TAG) != 1) stack.m_41783_().m_128405_(TAG, 1);
        } catch (Throwable t) { SETTLING.remove(player.m_20148_()); }
    }

    /**
     * Returns without changing anything when the config flag is off, when the container or its
     * executor is missing, or when running on the logical client. This means only the server path
     * starts a window.
     */
    public static void apply(Object passive, SkillContainer container) {
        try {
            if (!Config.efnMurasamaSheathOnEquip) return;
            if (container == null || container.getExecutor() == null) return;
            if (container.getExecutor().isLogicalClient()) return;
            ServerPlayerPatch patch = container.getServerExecutor();
            if (patch == null) return;
            ServerPlayer player = (ServerPlayer) patch.getOriginal();
            Object obj = Class.forName("com.hm.efn.gameasset.EFNSKillDataKeys")
                .getField("MURASAMA_SHEATH").get(null);
            @SuppressWarnings("unchecked")
            SkillDataKey<Boolean> key = (SkillDataKey<Boolean>) ((RegistryObject<?>) obj).get();
            SkillDataManager data = container.getDataManager();
            // A data manager without the key is left alone and no window starts.
            if (!data.hasData(key)) return;
            data.setDataSync(key, Boolean.TRUE, player);
            // The passive must expose a public setMurasamaSheathMesh(SkillContainer, boolean). If
            // it does not, the resulting NoSuchMethodException lands in the catch below after the
            // flag has already been synced.
            passive.getClass().getMethod("setMurasamaSheathMesh", SkillContainer.class, boolean.class)
                .invoke(passive, container, true);
            patch.modifyLivingMotionByCurrentItem(false);
            // SETTLING is written last, so a window starts only when every earlier step succeeded.
            // A second apply for the same player restarts the count at 20.
            SETTLING.put(player.m_20148_(), SETTLE_TICKS);
        } catch (Throwable t) {
            // Only the first failure is reported, because failureLogged is never reset; the
            // exception's toString is included in the warning.
            if (!failureLogged) {
                failureLogged = true;
                LOGGER.warn("[efsm] could not start the Murasama / HF-BLADE in the sheathed state ({}); EFN default is kept", t.toString());
            }
        }
    }
}
