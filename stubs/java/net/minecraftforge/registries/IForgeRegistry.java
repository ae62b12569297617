// Stand-in for Forge's IForgeRegistry (host not available): only what the mod calls, plus host register.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    /** The id of a registered value, or null. */
    ResourceLocation getKey(V value);

    /** The value registered under an id, or null. */
    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    /** Host: every registered id, in registration order. */
    java.util.Set<ResourceLocation> getKeys();

    /** Host: adds a value; an id or value may be registered only once. */
    void register(ResourceLocation key, V value);
}
