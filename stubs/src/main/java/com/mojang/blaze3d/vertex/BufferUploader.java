// Stand-in for blaze3d's BufferUploader: drawing a finished batch is inert; the batch is released.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231200_();
    }
}
