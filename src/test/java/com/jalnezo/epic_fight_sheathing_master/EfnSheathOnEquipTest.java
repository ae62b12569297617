/*
 * Checks the efnMurasamaSheathOnEquip switch with the efn mod loaded through "--mods". With the
 * switch on, equipping efn:hf_murasama leaves it sheathed on the server at once and on the client
 * after a later re-sync. With the switch off it stays drawn on both sides. Without efn, the item
 * is unknown, an uchigatana behaves as before, and the EfnSheath logger warns at most once.
 */
package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertTrue;

import efsm.host.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The EFN Murasama / HF-Blade start sheathed when equipped (server), re-synced, client tag synced. */
class EfnSheathOnEquipTest {
    /**
     * %d is the tag value and %s the sheathed flag. held("server", true) gives "[host] server:
     * efn:hf_murasama tag {murasama_sheath=1}, passive murasama_passive sheathed true".
     */
    private static final String MURASAMA = ": efn:hf_murasama tag {murasama_sheath=%d}, passive murasama_passive sheathed %s";

    @TempDir
    Path game;

    private void switchOn() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // Only the switch is written; the file holds no other key.
        Files.writeString(game.resolve("config/epic_fight_sheathing_master-common.toml"), "efnMurasamaSheathOnEquip = true\n");
    }

    private static void assertContains(String text, String expected) {
        assertTrue(text.contains(expected), () -> "expected '" + expected + "' in:\n" + text);
    }

    private static String held(String side, boolean sheathed) {
        return "[host] " + side + MURASAMA.formatted(sheathed ? 1 : 0, sheathed);
    }

    @Test
    void switchOnEquippingTheMurasamaLeavesItSheathedOnBothSidesAfterTheResync() throws Exception {
        switchOn();
        String out = HostRun.run(game, List.of("--mods", "efn"),
                "give 1 efn:hf_murasama", "select 1", "tick 1", "held", "tick 4", "held");
        // first spans from the first "held" echo up to the second, and later from the second to
        // the end of the output.
        String first = out.substring(out.indexOf("> held"), out.lastIndexOf("> held"));
        String later = out.substring(out.lastIndexOf("> held"));

        // The first sync reaches the client before its passive arrives; a settle re-sync brings it there.
        assertContains(first, held("client", false));
        assertContains(first, held("server", true));
        assertContains(later, held("client", true));
        assertContains(later, held("server", true));
    }

    @Test
    void switchOffKeepsEfnDefaultDrawnOnEquip() throws Exception {
        // Even after 25 ticks, the switch being off must leave both sides drawn.
        String out = HostRun.run(game, List.of("--mods", "efn"), "give 1 efn:hf_murasama", "select 1", "tick 25", "held");

        assertContains(out, held("client", false));
        assertContains(out, held("server", false));
    }

    @Test
    void withoutEfnNothingChangesAndAtMostOneWarning() throws Exception {
        switchOn();
        // The efn item is rejected, so slot 1 gets the uchigatana; its tag is none and its
        // sheathed state prints "-".
        String out = HostRun.run(game, "give 1 efn:hf_murasama", "give 1 epicfight:uchigatana", "select 1", "tick 25",
                "held", "select 0", "tick 25");

        assertContains(out, "unknown item: efn:hf_murasama");
        assertContains(out, "[host] client: epicfight:uchigatana tag none, passive battojutsu_passive sheathed -");
        assertContains(out, "[host] server: epicfight:uchigatana tag none, passive battojutsu_passive sheathed -");
        // Logger-name occurrences are counted across two 25-tick waits and a slot switch, and
        // there must be no more than one.
        assertTrue(out.split("WARN com.jalnezo.epic_fight_sheathing_master.EfnSheath", -1).length - 1 <= 1, out);
    }
}
