/*
 * Exercises the COMMON settings file through the config screen run by HostRun. A test clicks
 * widgets by label or number, then checks both the screen's printed rows and the TOML written
 * under config/. Running HostRun again on the same folder acts as a restart. A hand-written file
 * with bad values shows that only the bad entries are reset to their defaults and saved back.
 */
package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertTrue;

import efsm.host.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The COMMON settings file behind Config, changed through the config screen. */
class ConfigTest {
    @TempDir
    Path gameDir;

    private Path file() {
        return gameDir.resolve("config/epic_fight_sheathing_master-common.toml");
    }

    private static void assertContains(String text, String expected) {
        assertTrue(text.contains(expected), () -> "expected '" + expected + "' in:\n" + text);
    }

    @Test
    void aToggleClickedOnTheScreenIsSavedAndReadBackAfterARestart() throws Exception {
        // "click Tachi" flips the tachi row from Waist to Back, and the second "config" prints the
        // screen again in the same run.
        String out = HostRun.run(gameDir, "config", "click Tachi", "click Done", "config");
        assertContains(out, "> config\n[screen] Epic Fight Sheathing Master: 18 widgets\n  1 active \"Tachi: sheathed at the Back\"");
        assertContains(Files.readString(file()), "sheatheTachiAtWaist = false");
        // A new HostRun on the same folder must read the saved value back.
        assertContains(HostRun.run(gameDir, "config"), "  1 active \"Tachi: sheathed at the Back\"");
    }

    @Test
    void idleSlotsSetOnTheScreenAreSavedInAscendingOrder() throws Exception {
        // Widget 9 + k is slot k + 1 and stores index k, so 17 adds 8, 11 adds 2, and 9 removes
        // the default 0. The file lists [2, 8] although 8 was clicked first.
        HostRun.run(gameDir, "config", "click 17", "click 11", "click 9");
        assertContains(Files.readString(file()), "idleSlots = [2, 8]");
    }

    @Test
    void anInvalidHandEditedValueComesBackAsThatEntrysDefault() throws Exception {
        Files.createDirectories(file().getParent());
        // The tachi value is a string instead of a boolean and 12 makes the idleSlots list
        // invalid, while the sword value is valid and must survive.
        Files.writeString(file(), "sheatheTachiAtWaist = \"yes\"\nsheatheSwordAtWaist = false\nidleSlots = [0, 12]\n");
        String out = HostRun.run(gameDir, "config");
        assertContains(out, "[host] config sheatheTachiAtWaist = yes is invalid; using the default true");
        assertContains(out, "[host] config idleSlots = [0, 12] is invalid; using the default [0]");
        assertContains(out, "  1 active \"Tachi: sheathed at the Waist\"");
        assertContains(out, "  3 active \"Sword: carried at the Back\"");
        // The file is rewritten: the invalid entries hold their defaults and the valid false is
        // kept.
        String saved = Files.readString(file());
        assertContains(saved, "sheatheTachiAtWaist = true");
        assertContains(saved, "sheatheSwordAtWaist = false");
        assertContains(saved, "idleSlots = [0]");
    }
}
