/*
 * Types /efsm commands into the start program's console and checks each command's own reply. The
 * tests cover reloading the allowlist, toggling the hitbox debug view, editing, printing and
 * resetting a hitbox profile, and tuning a weapon offset. They also check that each kind of bad
 * input gets a one-line error with no exception in the output. A "--deop" run shows that without
 * operator level the command is not available at all.
 */
package com.jalnezo.epic_fight_sheathing_master;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import efsm.host.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /efsm commands typed into the start program's console. */
class EfsmCommandTest {
    @TempDir
    Path gameDir;

    /** The reply after the echoed console line "> line". */
    private static String after(String out, String line) {
        // The echo "> " + line + "\n" is line.length() + 3 characters long. The reply then runs to
        // the next "\n> " or to the end of the output. For example, "> /efsm hitbox\n[efsm] …
        // ON\n> /efsm hitbox tachi …" gives "[efsm] … ON". The line must have been echoed, because
        // indexOf returning -1 would start the cut in the wrong place.
        String rest = out.substring(out.indexOf("> " + line + "\n") + line.length() + 3);
        return rest.substring(0, rest.indexOf("\n> ") < 0 ? rest.length() : rest.indexOf("\n> "));
    }

    private static void assertContains(String text, String expected) {
        assertTrue(text.contains(expected), () -> "expected '" + expected + "' in:\n" + text);
    }

    @Test
    void reloadRereadsTheAllowlistAndRepliesWithASummary() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // The file name written here matches the one the reload reply is expected to name.
        Files.writeString(gameDir.resolve("config/epic_fight_sheathing_master-allowlist.json"),
                "{\"add\": [\"othermod:blade\"], \"remove\": [], \"sheath_add\": [], \"sheath_remove\": []}");
        String reply = after(HostRun.run(gameDir, "/efsm reload"), "/efsm reload");
        assertContains(reply, "[efsm] allowlist reloaded: loaded epic_fight_sheathing_master-allowlist.json");
        // The reply lists the id added by the file.
        assertContains(reply, "othermod:blade");
    }

    @Test
    void hitboxTogglesTheDebugViewAndEditsPrintsAndResetsAProfile() throws Exception {
        // On, set the x half size to 0.3, print, reset to 0.12 on every axis, then off. The final
        // reply must therefore close the output.
        String out = HostRun.run(gameDir, "/efsm hitbox", "/efsm hitbox tachi size X 0.3",
                "/efsm hitbox tachi print", "/efsm hitbox tachi reset", "/efsm hitbox");
        // The reply follows the echo directly.
        assertContains(out, "> /efsm hitbox\n[efsm] Sheath collision hitbox debug: ON");
        assertContains(after(out, "/efsm hitbox tachi size X 0.3"),
                "[efsm] hitbox tachi halfSize.x = 0.3  (halfSize=(0.300, 0.120, 0.120)");
        assertContains(after(out, "/efsm hitbox tachi print"), "[efsm] hitbox tachi halfSize=(0.300, 0.120, 0.120)");
        assertContains(after(out, "/efsm hitbox tachi reset"),
                "[efsm] hitbox tachi params reset.  halfSize=(0.120, 0.120, 0.120)");
        // endsWith works only because the last command's reply is the last thing printed.
        assertTrue(out.endsWith("[efsm] Sheath collision hitbox debug: OFF\n"), out);
    }

    @Test
    void tuneSetsAFieldPrintsAndResetsAWeaponOffset() throws Exception {
        // "RotX" is accepted in any case: the set reply spells it rotx and print spells it rotX.
        // The reset restores rotX to 105 while tx, ty and tz stay as they were.
        String out = HostRun.run(gameDir, "/efsm tune tachi RotX 10", "/efsm tune tachi print", "/efsm tune tachi reset");
        assertContains(after(out, "/efsm tune tachi RotX 10"), "[efsm] tachi.rotx = 10.0  (tx=-0.3850");
        assertContains(after(out, "/efsm tune tachi print"), "[efsm] tachi: tx=-0.3850  ty=-0.2000  tz=-0.7000  rotX=10.0000");
        assertContains(after(out, "/efsm tune tachi reset"), "[efsm] tachi reset to defaults.  tx=-0.3850  ty=-0.2000  tz=-0.7000  rotX=105.0000");
    }

    @Test
    void wrongInputAndMissingOperatorLevelAreRefusedWithOneLineErrors() throws Exception {
        // There is one bad piece per command: the weapon key, the field, the hitbox tag, the axis,
        // and a count below its minimum of 1.
        String out = HostRun.run(gameDir, "/efsm tune katanna tx 1", "/efsm tune tachi spin 1",
                "/efsm hitbox blade print", "/efsm hitbox tachi offset w 1", "/efsm hitbox tachi count 0");
        assertContains(after(out, "/efsm tune katanna tx 1"), "[efsm] Unknown weapon key: katanna");
        assertContains(after(out, "/efsm tune tachi spin 1"),
                "[efsm] Unknown field 'spin'. Valid: tx  ty  tz  rotx  roty  rotz  scale");
        String tag = after(out, "/efsm hitbox blade print");
        // The tag error lists the valid tags, uchigatana among them.
        assertContains(tag, "[efsm] Unknown hitbox tag 'blade'. Valid: ");
        assertContains(tag, "uchigatana");
        assertContains(after(out, "/efsm hitbox tachi offset w 1"), "[efsm] Unknown axis 'w'. Valid: x  y  z");
        // Brigadier rejects the 0 while parsing the integer, before any mod code runs, and marks
        // the spot with <--[HERE].
        assertContains(after(out, "/efsm hitbox tachi count 0"),
                "Integer must not be less than 1, found 0: efsm hitbox tachi count 0<--[HERE]");
        assertFalse(out.contains("Exception"), out);

        // "--deop" runs without operator level, so the root "efsm" itself is unknown and the debug
        // view is never toggled.
        String deop = HostRun.run(gameDir, List.of("--deop"), "/efsm hitbox");
        assertTrue(after(deop, "/efsm hitbox").startsWith("Unknown or incomplete command: efsm<--[HERE]"), deop);
        assertFalse(deop.contains("hitbox debug"), deop);
    }
}
