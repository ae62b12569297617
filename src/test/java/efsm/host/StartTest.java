/*
 * Starts the program on an empty game folder with one console command and checks the printed
 * report and the files written. The first test looks for the load report, the config screen
 * factory, the login, the MainHandHooks interface and the default config and allowlist files. The
 * second test runs without and with epicfight_poise and checks which main-hand mixin each run
 * applies.
 */
package efsm.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod loads as the loader loads it, and the plugin picks one main-hand mixin. */
class StartTest {
    /**
     * Sent as a console line; the report lists the mixins and interfaces applied to that layer
     * class.
     */
    private static final String LAYER = "mixins yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer";

    @TempDir
    Path game;

    @Test
    void modLoadsRegistersItemsWritesFilesAndAppliesTheLayerMixin() throws Exception {
        String out = HostRun.run(game, List.of(), LAYER);

        assertTrue(out.contains("epic_fight_sheathing_master=13"), out);
        assertTrue(out.contains("[host] config screen factory registered"), out);
        assertTrue(out.contains("[host] logged in"), out);
        assertTrue(out.contains("interfaces [MainHandHooks]"), out);
        assertTrue(Files.readString(game.resolve("config/epic_fight_sheathing_master-common.toml")).contains("="));
        assertTrue(Files.readString(game.resolve("config/epic_fight_sheathing_master-allowlist.json")).contains("\"add\""));
    }

    @Test
    void poisePicksTheModifyArgMixinAndItsAbsenceTheRedirect() throws Exception {
        String without = HostRun.run(game, List.of(), LAYER);
        // Both runs share this test's game folder, so the second starts with the files the first
        // wrote.
        String with = HostRun.run(game, List.of("--mods", "epicfight_poise"), LAYER);

        assertTrue(without.contains("mixins [MainHandRedirectMixin, PatchedItemInHandLayerMixin]"), without);
        assertTrue(with.contains("mixins [MainHandModifyArgMixin, PatchedItemInHandLayerMixin]"), with);
    }
}
