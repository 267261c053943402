// Stand-in for Minecraft's BlockModelShaper: the baked model per block state (the missing model for all here).
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel m_110893_(BlockState state) {
        return modelManager.m_119409_();
    }
}
