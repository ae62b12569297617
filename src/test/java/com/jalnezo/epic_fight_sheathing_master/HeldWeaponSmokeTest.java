package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import efsm.host.HostRun;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The evil tachi's smoke: the mod leaks smoke from its own sheath on frames, and the particle hook
 * drops the WOM passive's particles near a player marked while holding it with the chest taken.
 */
class HeldWeaponSmokeTest {
    /** The stand-in passive's puff at the waist of the player standing at 0 0 0. */
    private static final String PASSIVE = "particle minecraft:smoke at (0.000, 0.900, 0.000)";

    @Test
    void smokeFromTheSheathAndPassiveParticlesSuppressedAfterTheMark(@TempDir Path dir) throws Exception {
        String out = HostRun.run(dir, List.of("--mods", "wom"),
                "give 0 wom:evil_tachi", "select 1", "frame", "tick 4", "frame", "tick 4", "frame",
                "tick 2", "select 0", "tick 2", "climb on", "frame",
                "tick 1", "tick 1", "tick 1", "tick 1", "tick 1");
        // One section per console line: the line, then what it printed.
        List<String> s = List.of(out.substring(out.indexOf("\n> give")).split("\n> "));

        // Idle (slot 0 with slot 1 selected): the evil tachi's own waist sheath on each frame, and the
        // mod's smoke (every 4 ticks, 60%) on at least one of them.
        String idle = s.get(3) + s.get(5) + s.get(7);
        assertEquals(3, count(idle, "draw epic_fight_sheathing_master:evil_tachi_sheath_with_band "));
        assertTrue(count(idle, "particle minecraft:smoke at (-0.3") > 0, idle);
        assertEquals(0, count(idle, PASSIVE));

        // Held without climbing: no mark, the passive's particle every tick.
        assertEquals(2, count(s.get(10), PASSIVE), s.get(10));

        // Held with the chest taken: the frame marks the player, its own smoke is still printed.
        assertTrue(s.get(12).contains("draw epic_fight_sheathing_master:evil_tachi_sheath_with_band "), s.get(12));
        assertEquals(1, count(s.get(12), "particle minecraft:smoke"), s.get(12));
        // The passive's particles are dropped at the mark's game time and the 3 ticks after, then come back.
        for (int i = 13; i <= 16; i++) assertEquals(0, count(s.get(i), "particle"), s.get(i));
        assertEquals(1, count(s.get(17), PASSIVE), s.get(17));
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
