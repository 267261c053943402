// Stand-in for blaze3d's RenderTarget: an offscreen buffer with a size and a colour texture id; binding and clearing are inert.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.TextureUtil;

public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    private final int colorTextureId = TextureUtil.generateTextureId();

    protected RenderTarget(boolean useDepth) {
    }

    public void m_83941_(int width, int height, boolean onOsx) {
        f_83915_ = width;
        f_83916_ = height;
    }

    public void m_83947_(boolean setViewport) {
    }

    public void m_83931_(float r, float g, float b, float a) {
    }

    public void m_83954_(boolean onOsx) {
    }

    public int m_83975_() {
        return colorTextureId;
    }
}
