// Stand-in for the host game's NativeImage (host not available): only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** A decoded image held in memory; pixels are read as ABGR ints (alpha in the top byte). */
public final class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;
    private int[] pixels;

    private NativeImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** Reads a PNG (or any format javax.imageio knows) from the stream. */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("not a readable image");
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        int[] abgr = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            abgr[i] = (p & 0xFF00FF00) | ((p >>> 16) & 0xFF) | ((p & 0xFF) << 16);
        }
        return new NativeImage(w, h, abgr);
    }

    public int m_84982_() {
        return this.width;
    }

    public int m_85084_() {
        return this.height;
    }

    /** Pixel at (x, y) as ABGR. */
    public int m_84985_(int x, int y) {
        if (this.pixels == null) throw new IllegalStateException("image is closed");
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + this.width + "x" + this.height);
        }
        return this.pixels[y * this.width + x];
    }

    @Override
    public void close() {
        this.pixels = null;
    }
}
