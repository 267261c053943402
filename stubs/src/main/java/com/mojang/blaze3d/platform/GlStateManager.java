// Stand-in for blaze3d's GlStateManager: raw GL calls, all inert (there is no GL context).
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _texParameter(int target, int name, int value) {
    }

    public static void _pixelStore(int name, int value) {
    }

    public static void _texSubImage2D(int target, int level, int x, int y, int width, int height, int format,
                                      int type, long pixels) {
    }
}
