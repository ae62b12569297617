/*
 * Drives the start program through HostRun and compares what it prints. A block in the idle
 * tachi's sheath space must play the clank pair once per contact, then wait out a cooldown. The
 * clank must not play at all when collisionSoundEnabled is false in the config file. The /efsm
 * hitbox command switches the sheath boxes on and off.
 */
package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import efsm.host.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sheath clank on block contact and the hitbox wireframes, through the start program. The player
 * stands at 0 0 0; an idle tachi (slot 0, slot 1 selected) hangs its sheath in block -1 0 -1.
 */
class SheathCollisionTest {
    /**
     * Selecting slot 1 keeps the tachi in slot 0 out of the hand, so it is drawn idle with its
     * sheath.
     */
    private static final String IDLE_TACHI = "give 0 epicfight:iron_tachi\nselect 1";
    /**
     * The point lies inside block -1 0 -1: x and z are between -1 and 0, and y is between 0 and 1.
     */
    private static final String AT = " PLAYERS at (-0.446, 0.139, -0.499)";
    private static final String CLANK = "sound minecraft:clank" + AT + " volume 0.5 pitch 1.0\n"
            + "sound epicfight:entity.weapon.clash" + AT + " volume 0.005 pitch 1.0";
    /**
     * Removing the block for one frame and putting it back makes the next frame a new contact.
     */
    private static final String AWAY_AND_BACK = "unblock -1 0 -1\nframe\nblock -1 0 -1\nframe";

    @TempDir
    Path dir;

    @Test
    void blockAgainstSheathClanksOnceThenCoolsDown() throws Exception {
        List<String> frames = frames(HostRun.run(dir.resolve("on"), IDLE_TACHI, "block -1 0 -1", "frame", "frame",
                AWAY_AND_BACK, "tick 19", AWAY_AND_BACK, "tick 1", AWAY_AND_BACK));
        // Eight frames are printed. The first contact clanks, and the frame with the block still
        // in place is silent. The returns after no ticks and after tick 19 are silent too, and
        // only the return after one more tick clanks again.
        assertEquals(List.of(CLANK, "", "", "", "", "", "", CLANK), frames);

        Path off = Files.createDirectories(dir.resolve("off/config"));
        Files.writeString(off.resolve("epic_fight_sheathing_master-common.toml"), "collisionSoundEnabled = false\n");
        // off.getParent() is the game folder, so the config file sits in its config folder; the
        // contact frame has no sound line and joins to "".
        assertEquals(List.of(""), frames(HostRun.run(off.getParent(), IDLE_TACHI, "block -1 0 -1", "frame")));
    }

    @Test
    void hitboxSwitchDrawsTheSheathBoxes() throws Exception {
        String out = HostRun.run(dir, IDLE_TACHI, "/efsm hitbox", "frame", "/efsm hitbox", "frame");
        String[] frames = out.split("\\[frame\\] main ");
        List<String> boxes = Arrays.stream(frames[1].split("\n")).filter(l -> l.startsWith("line box")).toList();
        assertEquals(3, boxes.size(), out);
        // The first box spans 0.24 blocks on each axis, and its centre is the clank point: (-0.566
        // + -0.326) / 2 = -0.446, and likewise 0.139 and -0.499.
        assertEquals("line box (-0.566, 0.019, -0.619) to (-0.326, 0.259, -0.379) shifted by (0.000, 0.000, 0.000)"
                + " rgba (1.00, 1.00, 0.00, 1.00)", boxes.get(0));
        // The second command switches the boxes off again.
        assertFalse(frames[2].contains("line box"), out);
    }

    /** Each frame's sound lines, joined. */
    private static List<String> frames(String out) {
        // skip(1) drops the output before the first frame marker, and each frame keeps only its
        // sound lines, so a silent frame becomes "".
        return Arrays.stream(out.split("\\[frame\\] main ")).skip(1)
                .map(f -> String.join("\n", Arrays.stream(f.split("\n")).filter(l -> l.startsWith("sound ")).toList()))
                .toList();
    }
}
