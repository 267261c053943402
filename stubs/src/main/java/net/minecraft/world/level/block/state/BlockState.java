// Stand-in for Minecraft's BlockState: one state of a block, answering for its block.
package net.minecraft.world.level.block.state;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private static final MenuProvider MENU = new MenuProvider() {};

    private final Block block;
    private final FluidState fluid;
    private final String properties;

    /** properties: as written after the id, e.g. "[level=1]", or "". */
    public BlockState(Block block, FluidState fluid, String properties) {
        this.block = block;
        this.fluid = fluid;
        this.properties = properties;
    }

    public Block m_60734_() { return block; }

    public boolean m_60713_(Block other) { return block == other; }

    public boolean m_60795_() { return block.air; }

    public FluidState m_60819_() { return fluid; }

    public boolean m_280555_() { return block.solid; }

    public boolean m_60815_() { return block.occludes; }

    public boolean m_204336_(TagKey<Block> tag) { return block.tags.contains(tag); }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) { return block.color; }

    public int getLightEmission(BlockGetter level, BlockPos pos) { return block.light; }

    public RenderShape m_60799_() {
        return block.air || block instanceof LiquidBlock ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /**
     * Gives only a full cube or nothing, so doors, trapdoors and chests, whose collision shapes in
     * Minecraft are partial, collide here as whole blocks.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.solid ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    @Nullable
    public MenuProvider m_60750_(Level level, BlockPos pos) { return block.menu ? MENU : null; }

    /** The id with properties, e.g. "minecraft:water[level=1]". */
    @Override
    public String toString() { return block.id + properties; }
}
