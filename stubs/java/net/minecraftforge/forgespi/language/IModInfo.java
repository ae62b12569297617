// Stand-in for Forge's IModInfo (host not available): only what the mod calls.
package net.minecraftforge.forgespi.language;

public interface IModInfo {

    String getDisplayName();
}
