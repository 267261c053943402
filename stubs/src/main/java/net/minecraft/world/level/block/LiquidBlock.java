// Stand-in for Minecraft's LiquidBlock: water or lava, as a source or flowing state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;

public class LiquidBlock extends Block {
    private final Fluid flowing;

    public LiquidBlock(MapColor color, Fluid source, Fluid flowing) {
        super(color);
        this.flowing = flowing;
        open().fluid(source.m_76145_());
    }

    @Override
    protected void addStates() {
        super.addStates();
        states.add(new BlockState(this, flowing.m_76145_(), "[level=1]"));
    }
}
