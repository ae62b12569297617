// Stand-in for the host game's OverlayTexture (host not available): only the constant this mod reads.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {

    /** The packed overlay the mod passes with its item and mesh draws; the stand-in's draws ignore it. */
    public static final int f_118083_ = 0;

    private OverlayTexture() {}
}
