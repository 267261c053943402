// Stand-in for Minecraft's ModelManager: no block models are loaded, so every block gets the blank missing model.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class ModelManager {
    private final BakedModel missing = new BakedModel() {
        @Override
        public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
            return List.of();
        }

        @Override
        public TextureAtlasSprite getParticleIcon(ModelData data) {
            return null;
        }
    };
    private final BlockModelShaper blockModelShaper = new BlockModelShaper(this);

    /** The missing model; the same instance until models are reloaded. */
    public BakedModel m_119409_() {
        return missing;
    }

    public BlockModelShaper m_119430_() {
        return blockModelShaper;
    }
}
