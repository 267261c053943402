// Stand-in for blaze3d's NativeImage: an image with real RGBA pixels (ABGR ints, red in the low byte); upload is inert.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }

    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * The format and zeroed flag are ignored; the real NativeImage allocates native memory sized
     * by the format.
     */
    public NativeImage(Format format, int width, int height, boolean zeroed) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG stream. */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Not an image");
        NativeImage img = new NativeImage(Format.RGBA, src.getWidth(), src.getHeight(), false);
        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) {
                int argb = src.getRGB(x, y);
                // ARGB to ABGR: swap the red and blue bytes.
                img.pixels[y * img.width + x] = argb & 0xFF00FF00 | (argb >> 16) & 0xFF | (argb & 0xFF) << 16;
            }
        }
        return img;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        return pixels[index(x, y)];
    }

    public void m_84988_(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height + " image");
        }
        return y * width + x;
    }

    /**
     * Nothing is freed here, unlike the real class, which releases its native pixel memory.
     */
    @Override
    public void close() {
    }
}
