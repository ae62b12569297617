// Stand-in for the host game's ResourceManager: only the single-resource lookup this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceManager {
    /** getResource: empty when no pack has the file. */
    Optional<Resource> m_213713_(ResourceLocation location);
}
