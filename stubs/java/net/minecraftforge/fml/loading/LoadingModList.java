// Stand-in for Forge's LoadingModList (host not available): answers from a host-set list of loaded mods.
package net.minecraftforge.fml.loading;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public final class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    private record ModInfo(String displayName) implements IModInfo {
        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    private volatile Map<String, ModFileInfo> files = Map.of();

    static {
        // The start options are parsed before any game class loads.
        setMods(efsm.host.Launch.MODS);
    }

    private LoadingModList() {}

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** The file of a loaded mod, or null when no mod with this id is loaded. */
    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    /** Host: replaces the loaded mods, mod id to display name, in load order. */
    public static void setMods(Map<String, String> idToDisplayName) {
        Map<String, ModFileInfo> next = new LinkedHashMap<>();
        idToDisplayName.forEach((id, name) -> next.put(id, new ModFileInfo(new ModInfo(name))));
        INSTANCE.files = next;
    }
}
