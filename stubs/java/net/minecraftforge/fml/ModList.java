// Stand-in for Forge's ModList (host not available): answers from the host-set LoadingModList.
package net.minecraftforge.fml;

import java.util.Optional;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return LoadingModList.get().getModFileById(modId) != null;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        ModFileInfo file = LoadingModList.get().getModFileById(modId);
        // New container each call; Forge returns the one it keeps for that mod.
        return Optional.ofNullable(file).map(f -> new ModContainer(f.getMods().get(0)));
    }
}
