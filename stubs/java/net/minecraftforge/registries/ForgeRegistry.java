// Stand-in for Forge's registry implementation (host not available): map-backed, insertion order kept.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keyOf = new IdentityHashMap<>();

    @Override
    public synchronized ResourceLocation getKey(V value) {
        // Null when unregistered; Forge's defaulted registries return their default key.
        return keyOf.get(value);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        // Null when unknown; Forge's defaulted registries return their default value.
        return byKey.get(key);
    }

    @Override
    public synchronized java.util.Set<ResourceLocation> getKeys() {
        return new java.util.LinkedHashSet<>(byKey.keySet());
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (key == null || value == null) throw new NullPointerException("registry key and value must not be null");
        if (byKey.containsKey(key)) throw new IllegalStateException("id already registered: " + key);
        if (keyOf.containsKey(value)) throw new IllegalStateException("value already registered as " + keyOf.get(value));
        byKey.put(key, value);
        keyOf.put(value, key);
    }
}
