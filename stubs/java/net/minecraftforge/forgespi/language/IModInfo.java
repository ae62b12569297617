// Stand-in for Forge's IModInfo (host not available): only what the mod calls, plus the id.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}
