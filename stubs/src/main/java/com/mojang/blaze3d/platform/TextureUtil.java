// Stand-in for blaze3d's TextureUtil: hands out texture ids from a counter; image set-up is inert.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }

    public static void prepareImage(int id, int maxMipLevel, int width, int height) {
    }
}
