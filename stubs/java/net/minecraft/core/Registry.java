// Stand-in for the host game's Registry: only the key lookup this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface Registry<T> {
    /** getKey: the value's id, or null when it is not registered. */
    ResourceLocation m_7981_(T value);
}
