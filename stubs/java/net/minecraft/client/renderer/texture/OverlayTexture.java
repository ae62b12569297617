// Stand-in for the host game's OverlayTexture (host not available): only the constant this mod reads.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {

    /** Packed overlay coordinates meaning "no hurt/white flash overlay". */
    public static final int f_118083_ = 0;

    private OverlayTexture() {}
}
