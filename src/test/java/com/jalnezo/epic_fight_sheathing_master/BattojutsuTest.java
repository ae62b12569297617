/*
 * Drives the start program with hotbar, tick, attack, consume and "skills" console lines, then
 * counts log lines for battojutsu cast requests, skill reports and the sheath animation. The four
 * tests pin down one cast when switching to an uchigatana with attack held, and no cast when
 * attack is pressed late or released early. They also check that the passive stays while any
 * uchigatana is in the hotbar, and that the sheath animation plays only with one in the main hand.
 */
package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import efsm.host.HostRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Battojutsu: quick draw on a slot switch; passive kept, sheath animation only with an uchigatana. */
class BattojutsuTest {
    private static final String CAST = "[epicfight] cast request: battojutsu (WEAPON_INNATE)";
    private static final String SHEATH = "[epicfight] client animation: epicfight:biped/skill/battojutsu_sheath";

    @TempDir
    Path game;

    /** The output cut at each echoed "skills" line: [0] before the first, [1] from the first to the second, ... */
    private static String[] sections(String out) {
        // Limit -1 keeps trailing empty strings, so n "skills" lines always give n + 1 parts, even
        // when the output ends right after the last reply.
        return out.split("> skills\n", -1);
    }

    private static int count(String text, String what) {
        // Occurrences are the split pieces minus one: "aXbX" split on "X" gives ["a", "b", ""], so
        // the count is 2. Pattern.quote keeps the brackets and parentheses in CAST literal.
        return text.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    @Test
    void switchingToAnUchigatanaWithAttackHeldSendsOneCastRequest() throws Exception {
        // Attack is pressed while slot 0 (empty) is selected, and only then is slot 1 (the
        // uchigatana) selected. That is the held-attack switch expected to send exactly one
        // request.
        String out = HostRun.run(game, "give 1 epicfight:uchigatana", "tick 1",
                "attack down", "select 1", "tick 30", "skills");

        assertEquals(1, count(out, CAST), out);
        assertTrue(out.contains("[host] skills: innate battojutsu, passive battojutsu_passive"), out);
    }

    @Test
    void noCastWithAttackUpOrWhenReleasedBeforeTheSkillArrives() throws Exception {
        // In the first run, attack is pressed after the switch. In the second, the switch 0 → 2
        // happens with attack still held and starts a pending cast, but "attack up" comes a tick
        // later, so no request is sent.
        String out = HostRun.run(game, "give 1 epicfight:uchigatana", "give 2 epicfight:uchigatana", "tick 1",
                "select 1", "tick 1", "attack down", "tick 30", "skills",
                "select 0", "tick 1", "select 2", "tick 1", "attack up", "tick 1", "attack down", "tick 30", "skills");

        assertEquals(0, count(out, CAST), out);
        assertTrue(out.contains("[Battojutsu] pending cast started (slot 0 -> 2)"), out);
    }

    @Test
    void passiveStaysWhileAnUchigatanaIsInTheHotbarAndGoesWithTheLast() throws Exception {
        // Slot 0 is replaced while selected, so the hotbar loses its last uchigatana only on that
        // give; until then slot 0 still holds one.
        String out = HostRun.run(game, "give 0 epicfight:uchigatana", "give 1 minecraft:iron_sword",
                "give 2 epicfight:uchigatana", "tick 1", "select 1", "tick 1", "skills",
                "give 2 minecraft:iron_sword", "select 0", "tick 1", "give 0 minecraft:iron_sword", "tick 1", "skills");
        String[] parts = sections(out);

        // parts[1] begins right after the first echoed "skills", so startsWith checks that line's
        // reply itself. With the iron sword selected, there is no innate skill, yet the passive
        // remains.
        assertTrue(parts[1].startsWith("[host] skills: innate none, passive battojutsu_passive"), out);
        assertTrue(parts[2].startsWith("[host] skills: innate none, passive none"), out);
    }

    @Test
    void sheathAnimationPlaysOnlyWithAnUchigatanaInTheMainHand() throws Exception {
        // The first consume fills the passive with the iron sword in hand and plays no sheath
        // animation. The second happens after selecting slot 0's uchigatana and falls into
        // parts[1].
        String out = HostRun.run(game, "give 0 epicfight:uchigatana", "give 1 minecraft:iron_sword",
                "tick 1", "select 1", "tick 1", "consume", "skills", "select 0", "tick 1", "consume", "skills");
        String[] parts = sections(out);

        assertTrue(parts[0].contains("[host] filled battojutsu_passive 1.0/1.0"), out);
        assertFalse(parts[0].contains(SHEATH), out);
        assertEquals(1, count(parts[1], SHEATH), out);
    }
}
