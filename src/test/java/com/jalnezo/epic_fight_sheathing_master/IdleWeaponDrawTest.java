/*
 * Runs the start program five times once for the whole class, each in its own game folder with its
 * own settings and mods. Each run's output is split into frames, which the tests then search for
 * draw lines. The runs cover the positions of idle weapons and their sheaths at the waist or back,
 * and a held tachi placed on the body while climbing, with and without epicfight_poise. They also
 * cover a second sword on the left, a dagger at the thigh, the bow, a hotbar shield hidden by an
 * off-hand shield, tachi sheaths, an off-hand great tachi, and an allowlist removal.
 */
package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import efsm.host.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Idle hotbar weapons drawn on the body and held weapons placed while climbing, through the
 * start program: each `frame` prints one "draw <item> <context> left=<flag> at (x, y, z)" line per draw.
 */
class IdleWeaponDrawTest {
    private static final String SWORD_AT_WAIST = "draw minecraft:iron_sword THIRD_PERSON_RIGHT_HAND left=false at (-0.33, 0.85, -0.10)";
    private static final String SWORD_SHEATH_AT_WAIST = "draw epic_fight_sheathing_master:sword_sheath THIRD_PERSON_RIGHT_HAND left=false at (-0.33, 0.73, 0.15)";
    /**
     * This is the back position that an idle sword, bow and shield share.
     */
    private static final String BACK = " at (0.00, 1.13, -0.20)";
    /**
     * Five console lines in one argument, so both the plain and the poise run end with the same
     * climb frame.
     */
    private static final String CLIMB = "give 0 epicfight:iron_tachi\ngive 1 epicfight:iron_tachi\nselect 1\nclimb on\nframe";

    @TempDir
    static Path dir;
    /** The frames of each run, in order. */
    static List<String> plain, poise, waist, back, offhand;

    /**
     * All runs happen once here, so each test only reads the stored frames.
     */
    @BeforeAll
    static void run() throws Exception {
        // Frame 0 has the sword idle in slot 0 while slot 1 is selected, frame 1 has it selected,
        // and frame 2 is the climb.
        plain = frames(HostRun.run(game("plain", ""),
                "give 0 minecraft:iron_sword", "select 1", "frame", "select 0", "frame", CLIMB));
        poise = frames(HostRun.run(game("poise", ""), List.of("--mods", "epicfight_poise"), CLIMB));
        // Slot 8 is empty and selected, so all eight items are idle in frame 0. Frame 1 adds an
        // off-hand shield and clears slot 5's iron tachi.
        waist = frames(HostRun.run(game("waist", "sheatheBowAtWaist = true"), List.of("--mods", "wom"),
                "give 0 minecraft:iron_sword", "give 1 minecraft:diamond_sword", "give 2 epicfight:iron_dagger",
                "give 3 minecraft:bow", "give 4 minecraft:shield", "give 5 epicfight:iron_tachi", "give 6 wom:nova",
                "give 7 minecraft:golden_sword", "select 8", "frame",
                "give offhand minecraft:shield", "give 5 minecraft:air", "frame"));
        back = frames(HostRun.run(game("back", "sheatheSwordAtWaist = false\nsheatheTachiAtWaist = false"),
                "give 0 minecraft:iron_sword", "give 1 epicfight:iron_tachi", "give 3 minecraft:bow", "select 8", "frame"));
        offhand = frames(HostRun.run(game("offhand", ""), List.of("--mods", "cdmoveset"),
                "give offhand cdmoveset:great_tachi", "frame"));
    }

    /** A game folder; every hotbar slot is idle except in the plain one, whose settings are the defaults. */
    private static Path game(String name, String settings) throws Exception {
        Path config = Files.createDirectories(dir.resolve(name).resolve("config"));
        // The plain folder gets no settings file, so only the default idle slot 0 applies there;
        // the others make all nine slots idle.
        if (!name.equals("plain")) {
            Files.writeString(config.resolve("epic_fight_sheathing_master-common.toml"),
                    "idleSlots = [0,1,2,3,4,5,6,7,8]\n" + settings + "\n");
        }
        // Every folder removes minecraft:golden_sword through its allowlist.
        Files.writeString(config.resolve(SheathAllowlist.FILE_NAME), "{\"remove\": [\"minecraft:golden_sword\"]}");
        // The game folder, which is the parent of config.
        return config.getParent();
    }

    private static List<String> frames(String out) {
        List<String> frames = new ArrayList<>();
        // Each part after "[frame] main " starts with the frame header, such as
        // "epicfight:iron_tachi (slot 1), off hand empty, motion CLIMB". A part without "[frame]
        // end" (the text before the first frame) is skipped.
        for (String part : out.split("\\[frame\\] main ")) {
            if (part.contains("[frame] end")) frames.add(part.substring(0, part.indexOf("[frame] end")));
        }
        return frames;
    }

    private static long count(String frame, String text) {
        // This counts matching lines, not occurrences within a line.
        return frame.lines().filter(line -> line.contains(text)).count();
    }

    @Test
    void idleSwordDrawnWithSheathAtWaistOrBackAndHeldOneOnlyInHand() {
        assertTrue(plain.get(0).contains(SWORD_AT_WAIST), plain.get(0));
        assertTrue(plain.get(0).contains(SWORD_SHEATH_AT_WAIST), plain.get(0));
        // sheatheSwordAtWaist = false: the sword goes to the back, its sheath with it.
        assertTrue(back.get(0).contains("draw minecraft:iron_sword THIRD_PERSON_RIGHT_HAND left=false" + BACK), back.get(0));
        assertFalse(back.get(0).contains(SWORD_SHEATH_AT_WAIST), back.get(0));
        // Selected: drawn once, in the right hand (Tool_R), not again on the body; its sheath stays.
        assertEquals(1, count(plain.get(1), "draw minecraft:iron_sword"), plain.get(1));
        // The selected sword is drawn at the hand position, not at the waist position it had in
        // frame 0.
        assertTrue(plain.get(1).contains("draw minecraft:iron_sword THIRD_PERSON_RIGHT_HAND left=false at (-0.37, 0.75, 0.00)"));
        assertTrue(plain.get(1).contains(SWORD_SHEATH_AT_WAIST), plain.get(1));
    }

    @Test
    void heldTachiGoesOnTheBodyWhileClimbingWithOrWithoutPoise() {
        // plain runs without epicfight_poise and poise runs with it, and both climb frames must
        // show the same draws.
        for (String frame : List.of(plain.get(2), poise.get(0))) {
            assertTrue(frame.startsWith("epicfight:iron_tachi (slot 1), off hand empty, motion CLIMB"), frame);
            // Another tachi is idle, so the held one takes the back (the waist is the setting).
            assertTrue(frame.contains("draw epicfight:iron_tachi THIRD_PERSON_RIGHT_HAND left=false at (0.21, 1.34, -0.98)"), frame);
            assertTrue(frame.contains("draw epicfight:iron_tachi THIRD_PERSON_RIGHT_HAND left=false at (-0.70, 0.68, 0.16)"), frame);
            // Exactly the two draws above, one at the back and one at the waist, with no third in
            // the hand.
            assertEquals(2, count(frame, "draw epicfight:iron_tachi"), frame);
            assertEquals(0, count(frame, BACK), "nothing drawn in the hand at the chest: " + frame);
        }
    }

    @Test
    void secondIdleSwordOnTheLeftAndDaggerAtTheRightThigh() {
        String frame = waist.get(0);
        assertTrue(frame.contains(SWORD_AT_WAIST), frame);
        // The second idle sword moves to the left side, and each sword keeps its own sheath.
        assertTrue(frame.contains("draw minecraft:diamond_sword THIRD_PERSON_RIGHT_HAND left=false at (0.32, 0.65, -0.30)"), frame);
        assertEquals(2, count(frame, "draw epic_fight_sheathing_master:sword_sheath"), frame);
        assertTrue(frame.contains("draw epicfight:iron_dagger THIRD_PERSON_RIGHT_HAND left=false at (-0.30, 0.70, 0.00)"), frame);
        assertTrue(frame.contains("draw epic_fight_sheathing_master:dagger_sheath THIRD_PERSON_RIGHT_HAND left=false at (-0.30, 0.57, 0.03)"), frame);
    }

    @Test
    void bowFollowsItsWaistSwitch() {
        // sheatheBowAtWaist = true puts the bow at the waist in the waist run, while the back run
        // keeps the default back position.
        assertTrue(waist.get(0).contains("draw minecraft:bow THIRD_PERSON_RIGHT_HAND left=false at (0.35, 0.65, 0.00)"), waist.get(0));
        assertTrue(back.get(0).contains("draw minecraft:bow THIRD_PERSON_RIGHT_HAND left=false" + BACK), back.get(0));
    }

    @Test
    void hotbarShieldHiddenWhileAShieldIsInTheOffHand() {
        // In frame 0 the hotbar shield is on the back. In frame 1, with a shield in the off hand,
        // the only shield draw is the off-hand one at the left hand.
        assertTrue(waist.get(0).contains("draw minecraft:shield THIRD_PERSON_LEFT_HAND left=true" + BACK), waist.get(0));
        assertEquals(1, count(waist.get(1), "draw minecraft:shield"), waist.get(1));
        assertTrue(waist.get(1).contains("draw minecraft:shield THIRD_PERSON_LEFT_HAND left=true at (0.38, 0.75, 0.00)"));
    }

    @Test
    void tachiSheathAtWaistOrBackAndNoneForBackOnlyItems() {
        // The waist setting draws the sheath with its string; the back setting draws the plain
        // tachi sheath.
        assertTrue(waist.get(0).contains("draw epic_fight_sheathing_master:tachi_sheath_with_string THIRD_PERSON_RIGHT_HAND left=false at (-0.45, 0.14, -0.50)"));
        assertTrue(back.get(0).contains("draw epic_fight_sheathing_master:tachi_sheath THIRD_PERSON_RIGHT_HAND left=false at (0.25, 1.37, -0.07)"));
        // Without the iron tachi, the back-only wom:nova (a tachi) is still drawn, with no sheath.
        assertTrue(waist.get(1).contains("draw wom:nova THIRD_PERSON_RIGHT_HAND left=false at (0.31, 1.22, -1.20)"), waist.get(1));
        // "tachi_sheath" also matches the tachi_sheath_with_string lines, so frame 1 has no tachi
        // sheath of any kind.
        assertEquals(0, count(waist.get(1), "tachi_sheath"), waist.get(1));
        // An off-hand great tachi follows the tachi setting too: blade and sheath at the waist.
        assertTrue(offhand.get(0).contains("draw epic_fight_sheathing_master:great_tachi_sheath_with_string THIRD_PERSON_RIGHT_HAND left=false at (-0.45, 0.14, -0.50)"), offhand.get(0));
        // The off-hand blade sits at the waist next to its sheath.
        assertTrue(offhand.get(0).contains("draw cdmoveset:great_tachi THIRD_PERSON_RIGHT_HAND left=false at (-0.38, 0.58, -0.71)"), offhand.get(0));
    }

    @Test
    void allowlistRemoveHidesAnItem() {
        // The golden sword lies idle in slot 7, yet the allowlist removal keeps it from being
        // drawn.
        assertEquals(0, count(waist.get(0), "golden_sword"), waist.get(0));
    }
}
