/*
 * Opens the config screen the way the mod list's Config button does, and compares the numbered
 * widget rows the start program prints. The default run toggles one hotbar slot and presses Done,
 * which must return to the Mods screen. With efn and wom loaded, three tab buttons lead the list,
 * the current tab is inactive, and clicking another tab rebuilds the rows for that mod's weapons.
 */
package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import efsm.host.HostRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config screen opened as the mod list's Config button does. */
class EfsmConfigScreenTest {
    @TempDir
    Path gameDir;

    private static void assertContains(String text, String expected) {
        assertTrue(text.contains(expected), () -> "expected '" + expected + "' in:\n" + text);
    }

    @Test
    void theScreenShowsTheDefaultRowsTogglesASlotAndDoneReturnsToTheParent() throws Exception {
        // Widget 11 is slot 3, which gains brackets when turned on, like the default slot 1 in
        // widget 9.
        String out = HostRun.run(gameDir, "config", "click 11", "click Done");
        // The text block keeps two leading spaces on each row, and its final newline makes "10
        // active \"2\"" match only as a whole line.
        assertContains(out, """
                [screen] Epic Fight Sheathing Master: 18 widgets
                  1 active "Tachi: sheathed at the Waist"
                  2 active "Uchigatana: sheathed at the Waist"
                  3 active "Sword: carried at the Waist"
                  4 active "Longsword: carried at the Back"
                  5 active "Bow: carried at the Back"
                  6 active "Greatsword: carried at the Back"
                  7 active "Gloves / knuckles: worn on the hands OFF"
                  8 active "Sheath collision sound: ON"
                  9 active "[1]"
                  10 active "2"
                """);
        assertContains(out, "[screen] clicked 11 \"3\"\n[screen] 11 now \"[3]\"");
        // Done is widget 18, the last of the 18.
        assertContains(out, "[screen] clicked 18 \"Done\"\n[screen] now Mods");
    }

    @Test
    void withEfnAndWomLoadedThreeTabsAndSwitchingRebuildsTheRows() throws Exception {
        // "click Weapons" presses the "Weapons of Miracles" tab, and "widgets" prints the rows
        // again after the rebuild.
        String out = HostRun.run(gameDir, List.of("--mods", "efn,wom"), "config", "click Weapons", "widgets");
        assertContains(out, """
                  1 inactive "Minecraft + Epic Fight"
                  2 active "Epic Fight Nightfall"
                  3 active "Weapons of Miracles"
                  4 active "Tachi: sheathed at the Waist"
                """);
        assertContains(out, "[screen] clicked 3 \"Weapons of Miracles\"\n[screen] widgets rebuilt");
        // Only text from the "widgets" echo on is checked, so the rows seen before the switch
        // cannot satisfy the checks below.
        String rebuilt = out.substring(out.indexOf("> widgets"));
        assertContains(rebuilt, """
                  1 active "Minecraft + Epic Fight"
                  2 active "Epic Fight Nightfall"
                  3 inactive "Weapons of Miracles"
                  4 active "Evil Tachi: sheathed at the Waist"
                  5 active "Hollow Longsword: sheathed at the Back"
                  6 active "Satsujin: sheathed at the Waist"
                  7 active "Herrscher: carried at the Waist"
                  8 active "Sheath collision sound: ON"
                """);
        // The rebuilt list holds the wom weapons only; the first tab's uchigatana row is gone.
        assertFalse(rebuilt.contains("Uchigatana"), rebuilt);
    }
}
