// Stand-in for Minecraft's AbstractTexture: a texture with a lazily assigned id; binding and filtering are inert.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int f_117950_ = -1;

    public abstract void m_6704_(ResourceManager manager);

    public int m_117963_() {
        if (f_117950_ == -1) f_117950_ = TextureUtil.generateTextureId();
        return f_117950_;
    }

    public void m_117964_() {
        f_117950_ = -1;
    }

    public void m_117966_() {
    }

    public void m_117960_(boolean blur, boolean mipmap) {
    }

    @Override
    public void close() {
    }
}
