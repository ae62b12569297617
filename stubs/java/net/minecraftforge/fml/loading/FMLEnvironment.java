// Stand-in for Forge's FMLEnvironment (host not available): the physical side, settable by the host.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** This is a client-side mod; the host may set DEDICATED_SERVER. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
