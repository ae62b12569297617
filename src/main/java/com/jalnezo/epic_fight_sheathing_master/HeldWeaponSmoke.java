package com.jalnezo.epic_fight_sheathing_master;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Tracks players that were recently marked, so that particles spawned near them by the
 * WOM evil tachi passive can be suppressed.
 */
public final class HeldWeaponSmoke {

    private HeldWeaponSmoke() {
    }

    // Player -> game time at which they were last marked
    private static final Map<UUID, Long> MARKED = new HashMap<>();
    /**
     * A mark suppresses particles only for 3 ticks after it is set.
     */
    private static final long MARK_TICKS = 3L;

    /**
     * The distance check uses squared values: a 3.5-block radius is 12.25.
     */
    private static final double RADIUS_SQR = 3.5 * 3.5;

    /** Class whose presence on the call stack identifies the WOM passive as the caller. */
    private static final String WOM_PASSIVE_CLASS = "reascer.wom.skill.weaponpassive.EvilTachiPassive";

    public static void mark(Player player) {
        // Marking a player again overwrites the time, so each player holds at most one entry.
        MARKED.put(player.getUUID(), player.level().getGameTime());
    }

    public static boolean suppresses(Level level, double x, double y, double z) {
        // Fast path: with no marks there is no level-time read and no stack walk.
        if (MARKED.isEmpty()) return false;

        long now = level.getGameTime();
        // Drop stale marks and marks from the future (e.g. after a level time change)
        MARKED.values().removeIf(t -> now - t > 23L || t > now + 20L);

        for (Player player : level.players()) {
            Long t = MARKED.get(player.getUUID());
            if (t == null || (now - t) > MARK_TICKS) continue;
            if (player.distanceToSqr(x, y, z) >= RADIUS_SQR) continue;
            // The costly stack walk runs only after the time and distance checks pass for some
            // player.
            if (cameFromWomPassive()) return true;
        }
        return false;
    }

    private static boolean cameFromWomPassive() {
        // Walks the whole current stack; a match anywhere counts, not only as the direct caller.
        return StackWalker.getInstance().walk(frames -> frames.anyMatch(frame ->
                frame.getClassName().equals(WOM_PASSIVE_CLASS)));
    }
}
