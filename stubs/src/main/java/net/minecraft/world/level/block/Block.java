// Stand-in for Minecraft's Block: a block kind with its map colour, light, shape flags and tags.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.IdMapper;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Block {
    /** Every state of every block, numbered in registration order. */
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();

    static {
        // Loads Blocks, so that the state list above is complete before anyone reads it.
        Object air = Blocks.f_50016_;
    }

    public final MapColor color;
    public final Set<TagKey<Block>> tags = new HashSet<>();
    public String id;
    public int light;
    /** air: nothing there; solid: blocks movement; occludes: blocks light and sight;
     *  fixed: pistons cannot move it; menu: using it opens a screen. */
    public boolean air, solid = true, occludes = true, fixed, menu;
    public FluidState fluid = Fluids.f_76191_.m_76145_();
    protected final List<BlockState> states = new ArrayList<>();

    public Block(MapColor color) { this.color = color; }

    Block air() { air = true; return open(); }

    Block light(int level) { light = level; return this; }

    Block open() { solid = false; occludes = false; return this; }

    Block clear() { occludes = false; return this; }

    Block fixed() { fixed = true; return this; }

    Block menu() { menu = true; return this; }

    Block tag(TagKey<Block> tag) { tags.add(tag); return this; }

    Block fluid(FluidState state) { fluid = state; return this; }

    /** Gives the block its id and numbers its states. */
    void register(String name) {
        id = "minecraft:" + name;
        addStates();
        states.forEach(f_49791_::add);
    }

    protected void addStates() { states.add(new BlockState(this, fluid, "")); }

    public BlockState m_49966_() { return states.get(0); }

    /** The block entity a newly placed block of this kind gets, or null. */
    @Nullable
    public BlockEntity newBlockEntity() { return null; }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
