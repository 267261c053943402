// Stand-in for Minecraft's Blocks: the registry of named blocks of the stand-in world.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * Registers a small fixed set of blocks, each with one state except the liquids, which get a
 * source and a single flowing state; the game registers far more blocks through its registry, and
 * many of its blocks have many states.
 */
public class Blocks {
    public static final Block f_50016_ = reg("air", new Block(MapColor.f_283808_).air());
    public static final Block BEDROCK = reg("bedrock", new Block(MapColor.STONE).fixed());
    public static final Block DIRT = reg("dirt", new Block(MapColor.DIRT));
    public static final Block f_50440_ = reg("grass_block", new Block(MapColor.f_283824_));
    public static final Block NETHERRACK = reg("netherrack", new Block(MapColor.NETHER));
    public static final Block END_STONE = reg("end_stone", new Block(MapColor.SAND));
    public static final Block f_49990_ = reg("water", new LiquidBlock(MapColor.WATER, Fluids.f_76193_, Fluids.f_76192_));
    public static final Block LAVA = reg("lava", new LiquidBlock(MapColor.FIRE, Fluids.f_76195_, Fluids.f_76194_).light(15));
    public static final Block f_50628_ = reg("bubble_column", new Block(MapColor.WATER).open().fluid(Fluids.f_76193_.m_76145_()));
    public static final Block f_152476_ = reg("water_cauldron", new Block(MapColor.METAL).clear());
    public static final Block f_50034_ = reg("grass", new Block(MapColor.f_283915_).open());
    public static final Block f_50359_ = reg("tall_grass", new Block(MapColor.f_283915_).open());
    public static final Block f_50035_ = reg("fern", new Block(MapColor.f_283915_).open());
    public static final Block f_50360_ = reg("large_fern", new Block(MapColor.f_283915_).open());
    public static final Block f_50231_ = reg("potted_fern", new Block(MapColor.f_283808_).open());
    public static final Block f_50130_ = reg("sugar_cane", new Block(MapColor.f_283915_).open());
    public static final Block f_271445_ = reg("pink_petals", new Block(MapColor.PINK).open());
    public static final Block f_50050_ = reg("oak_leaves", leaves());
    public static final Block f_50053_ = reg("jungle_leaves", leaves());
    public static final Block f_50054_ = reg("acacia_leaves", leaves());
    public static final Block f_50055_ = reg("dark_oak_leaves", leaves());
    public static final Block f_220838_ = reg("mangrove_leaves", leaves());
    public static final Block f_50191_ = reg("vine", new Block(MapColor.f_283915_).open());
    public static final Block f_50196_ = reg("lily_pad", new Block(MapColor.f_283915_).open());

    static {
        reg("stone", new Block(MapColor.STONE));
        reg("cobblestone", new Block(MapColor.STONE));
        reg("sand", new Block(MapColor.SAND));
        reg("oak_log", new Block(MapColor.WOOD));
        reg("oak_planks", new Block(MapColor.WOOD));
        reg("glass", new Block(MapColor.f_283808_).clear());
        reg("obsidian", new Block(MapColor.BLACK).fixed());
        reg("glowstone", new Block(MapColor.SAND).light(15));
        reg("torch", new Block(MapColor.f_283808_).open().light(14));
        reg("crafting_table", new Block(MapColor.WOOD).menu());
        reg("snow_block", new Block(MapColor.SNOW));
        reg("snow", new SnowLayerBlock(MapColor.SNOW).open());
        reg("ice", new Block(MapColor.ICE).clear());
        reg("fire", new FireBlock(MapColor.FIRE).open().light(15));
        reg("oak_door", new DoorBlock(MapColor.WOOD).clear());
        reg("oak_trapdoor", new TrapDoorBlock(MapColor.WOOD).clear());
        reg("oak_fence_gate", new FenceGateBlock(MapColor.WOOD).clear());
        reg("oak_button", new ButtonBlock(MapColor.f_283808_).open());
        reg("lever", new LeverBlock(MapColor.f_283808_).open());
        reg("repeater", new RepeaterBlock(MapColor.STONE).open());
        reg("note_block", new NoteBlock(MapColor.WOOD));
        reg("daylight_detector", new DaylightDetectorBlock(MapColor.WOOD).clear());
        reg("bell", new BellBlock(MapColor.METAL).clear());
        reg("chest", new ChestBlock(MapColor.WOOD).clear().fixed().menu());
        reg("piston", new Block(MapColor.STONE));
        reg("piston_head", new Block(MapColor.STONE).clear().fixed());
    }

    private static Block leaves() { return new Block(MapColor.f_283915_).clear().tag(BlockTags.f_13035_); }

    private static Block reg(String name, Block block) {
        block.register(name);
        return block;
    }

    /** Host lookup of a state by id: "stone", "minecraft:stone", "water[level=1]"; null if unknown. */
    @Nullable
    public static BlockState parse(String id) {
        String full = id.contains(":") ? id : "minecraft:" + id;
        // Matches the id against the text of each registered state, so only the states made here
        // can be found: water has just its source and "[level=1]", where the game has levels 0 to
        // 15.
        for (BlockState state : Block.f_49791_) {
            if (state.toString().equals(full)) return state;
        }
        return null;
    }
}
