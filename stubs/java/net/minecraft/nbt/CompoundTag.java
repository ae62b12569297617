// Stand-in for the host game's CompoundTag: named int values, the only kind this mod reads and writes.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Integer> ints = new LinkedHashMap<>();

    /** getInt: 0 when absent. */
    public int m_128451_(String key) {
        return ints.getOrDefault(key, 0);
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        ints.put(key, value);
    }

    @Override
    public String toString() {
        return ints.toString();
    }
}
