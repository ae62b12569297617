// Stand-in for the host game's RandomSource: only nextFloat, which this mod calls.
package net.minecraft.util;

import java.util.Random;

@FunctionalInterface
public interface RandomSource {
    /** nextFloat: uniform in [0, 1). */
    float m_188501_();

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return random::nextFloat;
    }
}
