// Stand-in for Minecraft's DynamicTexture: a texture holding a NativeImage the mod writes to; upload is inert.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    @Override
    public void m_6704_(ResourceManager manager) {
    }

    /** Uploads the image to the GPU (inert). */
    public void m_117985_() {
    }

    public NativeImage m_117991_() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        m_117964_();
    }
}
