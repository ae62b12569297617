// Stand-in for Forge's ModLoadingContext (host not available): keeps what the mod registers during loading.
package net.minecraftforge.fml;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private volatile String activeModId;
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new ConcurrentHashMap<>();

    private ModLoadingContext() {}

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        if (activeModId == null) throw new IllegalStateException("no mod is being loaded");
        configs.add(new ModConfig(type, spec, activeModId));
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        extensionPoints.put(point, extension);
    }

    /** Host: the mod whose code runs now (set before constructing its @Mod class). */
    public void setActiveMod(String modId) {
        this.activeModId = modId;
    }

    /** Host: every config registered so far, in order. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    /** Host: the supplier registered for an extension point. */
    @SuppressWarnings("unchecked")
    public <T> Optional<Supplier<? extends T>> getExtensionPoint(Class<T> point) {
        return Optional.ofNullable((Supplier<? extends T>) extensionPoints.get(point));
    }
}
