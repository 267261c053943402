// Stand-in for Minecraft's TextureManager: the textures registered by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Replacing or removing a texture releases its id and closes it, and dynamic names count from 1
 * for each prefix.
 */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) close(old);
    }

    /** Registers under a fresh location dynamic/PREFIX_N. */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = dynamicCounts.merge(prefix, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("dynamic/" + prefix + "_" + n);
        m_118495_(location, texture);
        return location;
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) close(texture);
    }

    private static void close(AbstractTexture texture) {
        texture.m_117964_();
        texture.close();
    }
}
