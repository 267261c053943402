// Stand-in for Minecraft's BakedQuad: one face of a baked block model with its sprite, side and tint index.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final TextureAtlasSprite sprite;
    private final Direction direction;
    private final int tintIndex;

    public BakedQuad(TextureAtlasSprite sprite, Direction direction, int tintIndex) {
        this.sprite = sprite;
        this.direction = direction;
        this.tintIndex = tintIndex;
    }

    public TextureAtlasSprite m_173410_() {
        return sprite;
    }

    public boolean m_111304_() {
        return tintIndex != -1;
    }

    public Direction m_111306_() {
        return direction;
    }
}
