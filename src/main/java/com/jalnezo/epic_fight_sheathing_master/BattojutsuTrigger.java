package com.jalnezo.epic_fight_sheathing_master;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.input.EpicFightKeyMappings;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.skill.weaponinnate.BattojutsuSkill;
import yesman.epicfight.world.item.UchigatanaItem;

/**
 * Detects the starting condition for battōjutsu:
 *
 *   1) The player's selected hotbar slot has just changed to a uchigatana.
 *   2) The player is pressing the attack key at that moment.
 *
 * This opens a pending-cast window. While both conditions stay satisfied,
 * the weapon innate skill is checked each tick; once it is a
 * BattojutsuSkill, a cast request is sent and the window closes.
 *
 * Runs on the client-side forge bus (Dist.CLIENT).
 */
@Mod.EventBusSubscriber(modid = "epic_fight_sheathing_master", value = Dist.CLIENT)
public class BattojutsuTrigger {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How many ticks to keep retrying after a pending-cast start. 20 ticks = 1 second. */
    private static final int PENDING_TIMEOUT_TICKS = 20;

    // Last seen selected slot so we notice hotbar index transitions.
    private static int previousSelectedSlot = -1;
    /** Ticks remaining in the current pending-cast window. 0 = no active window. */
    private static int pendingCastTicksRemaining = 0;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both START and END phases. Handling only END makes the window
        // count down one step per game tick, so 20 ticks lasts one second.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        Player player = event.player;
        if (player != mc.f_91074_) return; // local player only

        int selected = player.m_150109_().f_35977_;
        // The slot is recorded before any early return, so a change is seen on exactly one tick.
        // Because the field starts at -1, the first tick handled also counts as a slot change.
        int prev = previousSelectedSlot;
        previousSelectedSlot = selected;

        boolean selectedUchigatana =
            player.m_150109_().m_8020_(selected).m_41720_() instanceof UchigatanaItem;
        boolean attackPressed = EpicFightKeyMappings.ATTACK.m_90857_();

        // Open a new pending-cast window on the tick of slot change
        if (prev != selected && selectedUchigatana && attackPressed) {
            LOGGER.info("[Battojutsu] pending cast started (slot {} -> {})", prev, selected);
            // Re-arming resets the window to the full 20 ticks rather than adding to what remains.
            pendingCastTicksRemaining = PENDING_TIMEOUT_TICKS;
        }

        // If no window is open, nothing to do
        if (pendingCastTicksRemaining <= 0) return;

        // If the stance conditions are no longer satisfied, abort the window
        if (!attackPressed || !selectedUchigatana) {
            // Releasing attack or leaving the uchigatana for even one tick ends the window.
            // Pressing again does not reopen it without another slot change.
            pendingCastTicksRemaining = 0;
            return;
        }

        // Wait until the weapon innate skill is Battojutsu, counting the window down meanwhile
        ClientEngine clientEngine = ClientEngine.getInstance();
        LocalPlayerPatch playerPatch = clientEngine.getPlayerPatch();
        // While there is no patch, the window does not count down, so it stays open.
        if (playerPatch == null) return;

        SkillContainer weaponInnate =
            playerPatch.getSkill(SkillSlots.WEAPON_INNATE);
        if (!(weaponInnate.getSkill() instanceof BattojutsuSkill)) {
            // Only ticks spent waiting for the skill use up the window. After 20 of them it closes
            // without casting.
            pendingCastTicksRemaining--;
            return;
        }

        // Battojutsu is available — send cast request and close the window
        pendingCastTicksRemaining = 0;
        // The window is cleared before sending, so each window sends at most one cast request.
        weaponInnate.sendCastRequest(playerPatch, clientEngine.controlEngine);
    }
}
