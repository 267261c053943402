// Stand-in for Minecraft's TextureAtlasSprite: a sprite placed in an atlas, giving access to its contents.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents m_245424_() {
        return contents;
    }
}
