/*
 * Writes an allowlist JSON into a temporary game folder, runs the start program through HostRun,
 * and compares the item ids drawn on each frame. One test combines add, a wildcard remove and
 * sheath_remove. The other checks that a file with a bad entry falls back to the built-in
 * defaults, and that "/efsm reload" reports why.
 */
package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import efsm.host.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The allowlist file in the game folder decides what a frame draws. */
class AllowlistDrawTest {
    /**
     * JUnit creates a fresh folder for each test, so one test's allowlist never reaches another.
     */
    @TempDir
    Path gameDir;

    /** The draw lines of each frame, in order. */
    static List<String> frames(String out) {
        // The text before the first echoed "> frame" is skipped. Each frame chunk is cut at
        // "[frame] end", keeps only its "draw " lines and trims each one at " THIRD". For example,
        // "draw wom:herrscher THIRD_PERSON_RIGHT_HAND left=false at (…)" becomes "draw
        // wom:herrscher". A frame with no draws yields "". Every chunk must hold the end marker
        // and every draw line " THIRD", or substring throws.
        return Arrays.stream(out.split("> frame\n")).skip(1)
                .map(f -> String.join("\n", f.substring(0, f.indexOf("[frame] end")).lines()
                        .filter(l -> l.startsWith("draw ")).map(l -> l.substring(0, l.indexOf(" THIRD"))).toList()))
                .toList();
    }

    private void allowlist(String json) throws Exception {
        // writeString does not create parent folders, so config/ is made first.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/" + SheathAllowlist.FILE_NAME), json);
    }

    @Test
    void addRemoveAndSheathRemoveChangeTheDraws() throws Exception {
        // Herrscher is added, ruine is not, and minecraft:* removes the iron sword. iron_longsword
        // only loses its sheath, which is why the expected frames are herrscher, nothing, nothing,
        // and the longsword blade alone.
        allowlist("{\"add\": [\"wom:herrscher\"], \"remove\": [\"minecraft:*\"],"
                + " \"sheath_remove\": [\"epicfight:iron_longsword\"]}");
        // Items Epic Fight does not know: the mod takes their category from its own id table.
        String out = HostRun.run(gameDir, List.of("--item", "wom:herrscher", "--item", "wom:ruine"), "select 1",
                "give 0 wom:herrscher", "frame", "give 0 wom:ruine", "frame",
                "give 0 minecraft:iron_sword", "frame", "give 0 epicfight:iron_longsword", "frame");
        assertEquals(List.of("draw wom:herrscher", "", "", "draw epicfight:iron_longsword"), frames(out), out);
    }

    @Test
    void invalidFileDrawsTheDefaultsAndReloadSaysSo() throws Exception {
        // The number 42 in "add" makes the whole file invalid, so its "remove" of minecraft:* is
        // ignored too. The iron sword is therefore drawn with its default sword_sheath.
        allowlist("{\"remove\": [\"minecraft:*\"], \"add\": [42]}");
        String out = HostRun.run(gameDir, "select 1", "give 0 minecraft:iron_sword", "frame", "/efsm reload");
        assertEquals(List.of("draw epic_fight_sheathing_master:sword_sheath\ndraw minecraft:iron_sword"), frames(out), out);
        // The reload reply names the first bad entry by key and index.
        assertTrue(out.contains("> /efsm reload\n")
                && out.contains("[efsm] allowlist reloaded: FILE INVALID (\"add\"[0] must be a string)"
                        + " — using built-in defaults, see log\n"), out);
    }
}
