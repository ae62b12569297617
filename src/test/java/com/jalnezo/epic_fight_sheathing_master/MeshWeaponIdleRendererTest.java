package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hm.efn.client.EfnAssets;
import com.merlin204.avalon.entity.client.renderer.patch.item.RenderMeshItem;
import com.mojang.blaze3d.vertex.PoseStack;

import efsm.host.HostRun;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.model.armature.HumanoidArmature;

/**
 * EFN mesh weapons drawn stowed, held sheath, animated renderer skipped while stowed, through the start
 * program with efn loaded: each mesh draw prints "draw mesh <mesh> [<render type>(<texture>)] alpha=<a> at (x, y, z)".
 */
class MeshWeaponIdleRendererTest {
    private static final String AIR_TACHI = "draw mesh efn:air_tachi [entity(efn:textures/item/air_tachi.png)] alpha=1.00 at ";

    @TempDir
    static Path dir;
    /** The frames of the run, in order. */
    static String[] frames;

    @BeforeAll
    static void run() throws Exception {
        Path config = Files.createDirectories(dir.resolve("config"));
        Files.writeString(config.resolve("epic_fight_sheathing_master-common.toml"), "idleSlots = [0, 1, 2, 4]\nefnNfDualSwordAtWaist = false\n");
        // With epicfight_poise the main-hand draw stays in place with an empty stack once this mod drew the
        // item, so the animated renderer is reached while the weapon is stowed.
        String out = HostRun.run(dir, List.of("--mods", "efn,epicfight_poise"),
                "give 0 efn:air_tachi", "give 1 efn:nf_claw", "give 2 efn:kusabimaru", "give 3 efn:nf_shortsword",
                "give 4 efn:nf_dual_sword",
                "select 3", "frame",
                "config", "click 2", "click Air Tachi", "click Claws", "give 3 efn:kusabimaru form=2", "frame",
                "give 3 efn:broadblade", "climb on", "frame");
        frames = out.split("\\[frame\\] main ");
        assertEquals(4, frames.length, out);
    }

    private static long count(String frame, String text) {
        return frame.lines().filter(line -> line.contains(text)).count();
    }

    @Test
    void meshWeaponsDrawnStowedWithHeldSheathAndAnimatedRendererSkippedWhileClimbing() {
        // Idle air tachi at the waist, then at the back once its setting is flipped on the config screen.
        assertTrue(frames[1].contains(AIR_TACHI + "(-0.340, 0.860, -0.240)"), frames[1]);
        assertTrue(frames[2].contains(AIR_TACHI + "(-0.350, 1.650, 0.220)"), frames[2]);
        // Dual blades on the back: the right blade (Tool_R, first) at depth 0.2, the left one 0.06 further back.
        assertTrue(frames[1].contains("draw mesh efn:nf_dual_sword [entity(efn:textures/item/nf_dual_sword.png)] alpha=1.00 at (-0.060, 1.700, 0.200) and (-0.790, 1.600, 0.260)"), frames[1]);
        // The held short sword in the hand, its box sheath on the body.
        assertTrue(frames[1].contains("draw mesh efn:nf_shortsword [entity(efn:textures/item/nf_shortsword.png)] alpha=1.00 at (-0.375, 0.750, 0.000)"), frames[1]);
        assertTrue(frames[1].contains("draw epic_fight_sheathing_master:nf_shortsword_sheath NONE left=false at (0.33, 0.65, 0.50)"), frames[1]);
        // Climbing with the broadblade (Avalon's RenderAnimationItem) in hand: drawn once, stowed at the waist
        // (its ladder place), not again by its own renderer at the chest.
        assertEquals(1, count(frames[3], "draw mesh efn:broadblade"), frames[3]);
        assertTrue(frames[3].contains("draw mesh efn:broadblade [entity(efn:textures/item/broadblade.png)] alpha=1.00 at (0.460, 0.760, 0.160)"), frames[3]);
    }

    @Test
    void wornClawsOnlyWithTheirSwitchOnAndMortalBladeSecondFormFollowsTheHeldBlade() {
        assertEquals(0, count(frames[1], "efn:nf_claw"), frames[1]);
        assertTrue(frames[2].contains("draw mesh efn:nf_claw [entity(efn:textures/item/nf_claw.png)] alpha=1.00 at (-0.375, 0.700, 0.050) and (0.375, 0.700, 0.050)"), frames[2]);
        // Kusabimaru (RenderMortalBlade) hangs at the left hip from its idle clip; its second form shows while
        // the blade in hand has form 2 (there and in the hand).
        assertTrue(frames[1].contains("draw mesh efn:kusabimaru [entity(efn:textures/item/kusabimaru.png)] alpha=1.00 at (0.300, 0.850, 0.050)"), frames[1]);
        assertTrue(frames[2].contains("draw mesh efn:kusabimaru_2 [entity(efn:textures/item/kusabimaru_2.png)] alpha=1.00 at (0.300, 0.850, 0.050)"), frames[2]);
        assertTrue(frames[2].contains("draw mesh efn:kusabimaru_2 [entity(efn:textures/item/kusabimaru_2.png)] alpha=1.00 at (-0.375, 0.750, 0.000)"), frames[2]);
        assertEquals(0, count(frames[2], "efn:kusabimaru ["), frames[2]);
    }

    /** A renderer of another EFN version, without the fields read: nothing drawn, one warning, drawn again never. */
    @Test
    void rendererWithMissingFieldsDrawsNothingAndIsLoggedOnce() {
        Item item = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register(new ResourceLocation("efn:thornwheel"), item);
        ClientEngine.getInstance().renderEngine.registerItemRenderer(item,
                new RenderMeshItem(EfnAssets.mesh("thornwheel", "Tool_R"), null, null));
        HumanoidArmature armature = new HumanoidArmature();
        OpenMatrix4f[] poses = armature.getPoseMatrices();
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            for (int frame = 0; frame < 2; frame++) {
                assertTrue(MeshWeaponIdleRenderer.tryRender(new ItemStack(item), null, new PoseStack(),
                        new MultiBufferSource.BufferSource(), 0xF000F0, poses, armature, poses[armature.chest.getId()],
                        null, false, false));
            }
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String log = printed.toString();
        assertFalse(log.contains("draw mesh"), log);
        assertEquals(1, count(log, "efn:thornwheel: Avalon's texture is missing; nothing drawn"), log);
    }
}
