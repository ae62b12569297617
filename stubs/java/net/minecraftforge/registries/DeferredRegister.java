// Stand-in for Forge's DeferredRegister (host not available): entries created and registered at loading.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    /** Declares the entry {@code modid:name}; the supplier runs when the entries are registered. */
    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("entries already registered; too late for " + name);
        ResourceLocation id = new ResourceLocation(modid, name);
        if (entries.putIfAbsent(id, supplier) != null) throw new IllegalArgumentException("duplicate entry " + id);
        return RegistryObject.create(id, registry);
    }

    /** Registers the entries when a {@link RegisterEvent} for this registry is posted on the bus. */
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, event -> {
            if (event.getForgeRegistry() == registry) registerAll();
        });
    }

    /** Host: creates every entry and adds it to the registry, in declaration order; runs once. */
    public synchronized void registerAll() {
        if (registered) return;
        registered = true;
        entries.forEach((id, supplier) -> registry.register(id, supplier.get()));
    }
}
