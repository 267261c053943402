package com.evsania.detailedmap.client.diorama;

/**
 * Mip generation with alpha-weighted color averaging (only cover contributes
 * color), so translucent pixels survive downsampling instead of blending
 * toward black.
 */
public final class Mipmaps {

    public static final int LEVELS = 6;

    private Mipmaps() {
    }

    /** @param mip0 square ABGR image of {@code size} px; mip 0 is mip0 itself. */
    public static int[][] build(int[] mip0, int size) {
        int[][] mips = new int[LEVELS][];
        mips[0] = mip0;
        for (int m = 1; m < LEVELS; m++) {
            int srcSize = size >> (m - 1);
            int dstSize = srcSize >> 1;
            int[] src = mips[m - 1];
            int[] dst = new int[Math.max(1, dstSize * dstSize)];
            for (int y = 0; y < dstSize; y++) {
                for (int x = 0; x < dstSize; x++) {
                    // i is the top-left pixel of the 2x2 source square.
                    int i = (y * 2) * srcSize + x * 2;
                    dst[y * dstSize + x] = average(src[i], src[i + 1], src[i + srcSize], src[i + srcSize + 1]);
                }
            }
            mips[m] = dst;
        }
        return mips;
    }

    public static int average(int a, int b, int c, int d) {
        int aa = a >>> 24, ab = b >>> 24, ac = c >>> 24, ad = d >>> 24;
        int alpha = aa + ab + ac + ad;
        // A fully transparent square stays 0 rather than dividing by zero.
        if (alpha == 0) return 0;
        // Byte 0 is red in ABGR.
        int r = ((a & 0xFF) * aa + (b & 0xFF) * ab + (c & 0xFF) * ac + (d & 0xFF) * ad) / alpha;
        int g = (((a >> 8) & 0xFF) * aa + ((b >> 8) & 0xFF) * ab + ((c >> 8) & 0xFF) * ac + ((d >> 8) & 0xFF) * ad) / alpha;
        int bl = (((a >> 16) & 0xFF) * aa + ((b >> 16) & 0xFF) * ab + ((c >> 16) & 0xFF) * ac + ((d >> 16) & 0xFF) * ad) / alpha;
        // Alpha is the mean. One opaque red pixel with three clear ones gives red at alpha 63.
        return (alpha / 4) << 24 | bl << 16 | g << 8 | r;
    }
}
