// Stand-in for Minecraft's SpriteContents: a sprite's name and its original image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/**
 * Gives only the name and the image size, with no animation frames, unlike the game's.
 */
public class SpriteContents {
    private final ResourceLocation name;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
    }

    public ResourceLocation m_246162_() {
        return name;
    }

    public int m_246492_() {
        return originalImage.m_84982_();
    }

    public int m_245330_() {
        return originalImage.m_85084_();
    }
}
