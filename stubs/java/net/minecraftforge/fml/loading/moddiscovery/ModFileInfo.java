// Stand-in for Forge's ModFileInfo (host not available): one loaded mod's file.
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

public final class ModFileInfo {
    private final IModInfo info;

    public ModFileInfo(IModInfo info) {
        this.info = info;
    }

    public List<IModInfo> getMods() {
        return List.of(info);
    }
}
