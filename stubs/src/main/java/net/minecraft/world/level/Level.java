// Stand-in for Minecraft's Level: a flat generated world of chunks with light, biome and time.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    public static final ResourceKey<Level> f_46430_ = key("the_end");

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    /** 0 overworld (and unknown dimensions), 1 nether, 2 end: picks type, biome and generator. */
    private final int kind;
    private final DimensionType type;
    private final Holder<Biome> biome;
    private final ChunkSource chunks = new ChunkSource(this);
    private final LevelLightEngine light = new LevelLightEngine(this);
    private long gameTime, dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        String id = dimension.m_135782_().toString();
        kind = id.equals("minecraft:the_nether") ? 1 : id.equals("minecraft:the_end") ? 2 : 0;
        type = switch (kind) {
            case 1 -> new DimensionType(false, true, 0, 256, 128);
            case 2 -> new DimensionType(false, false, 0, 256, 256);
            default -> new DimensionType(true, false, -64, 384, 384);
        };
        String biomeId = kind == 1 ? "nether_wastes" : kind == 2 ? "the_end" : "plains";
        biome = new Holder<>(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(biomeId)),
                kind == 0 ? new Biome(0x8DB958, 0x74A832, 0x3F74E0) : new Biome(0xBFB755, 0xAEA42A, 0x3F74E0));
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(name));
    }

    /** The flat generator: overworld bedrock, dirt and grass at y -64..-61; nether bedrock floor,
     *  netherrack, a lava sea up to y 31 and a roof up to the bedrock at y 127; an end stone island. */
    public BlockState generated(int x, int y, int z) {
        Block b = switch (kind) {
            case 1 -> y == 0 || y == 127 ? Blocks.BEDROCK : y < 28 || y > 122 && y < 127 ? Blocks.NETHERRACK
                    : y < 32 ? Blocks.LAVA : Blocks.f_50016_;
            case 2 -> y >= 40 && y < 64 && (long) x * x + (long) z * z < 10_000 ? Blocks.END_STONE : Blocks.f_50016_;
            default -> y == -64 ? Blocks.BEDROCK : y < -61 ? Blocks.DIRT : y == -61 ? Blocks.f_50440_ : Blocks.f_50016_;
        };
        return b.m_49966_();
    }

    public ResourceKey<Level> m_46472_() { return dimension; }

    public DimensionType m_6042_() { return type; }

    @Override
    public boolean m_5776_() { return clientSide; }

    public int m_141937_() { return type.f_156647_(); }

    public int m_151558_() { return type.f_156647_() + type.f_156648_(); }

    public ChunkSource m_7726_() { return chunks; }

    public LevelLightEngine m_5518_() { return light; }

    /**
     * Every position gives the one biome chosen in the constructor, whereas Minecraft looks the
     * biome up per position from the chunk's biome data.
     */
    public Holder<Biome> m_204166_(BlockPos pos) { return biome; }

    public long m_46467_() { return gameTime; }

    public long m_46468_() { return dayTime; }

    /** Host: one game tick passes. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    /** The state at a position, loaded chunk or not; air outside the build height. */
    public BlockState stateAt(int x, int y, int z) { return chunks.chunk(x >> 4, z >> 4).get(x & 15, y, z & 15); }

    @Override
    public BlockState m_8055_(BlockPos pos) { return stateAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) { return chunks.chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_7702_(pos); }

    /** Sets a block (flags are not used); true if it changed. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Minecraft reads the flags to decide on neighbour updates, sending the change to clients
        // and re-rendering; here none of that happens beyond the chunk write and blockChanged.
        if (chunks.chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_6978_(pos, state, false) == null) return false;
        blockChanged(pos, state);
        return true;
    }

    protected void blockChanged(BlockPos pos, BlockState state) {}

    public int m_6924_(Heightmap.Types type, int x, int z) { return chunks.chunk(x >> 4, z >> 4).m_5885_(type, x, z); }

    /** Light 0-15 of one channel at a position, read from the light engine's section data. */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        DataLayer data = light.m_75814_(layer).m_8079_(SectionPos.m_123173_(x >> 4, y >> 4, z >> 4));
        return data == null ? 0 : data.m_62560_(x & 15, y & 15, z & 15);
    }

    public boolean m_45527_(BlockPos pos) {
        // Decides by the motion-blocking heightmap, whereas Minecraft compares the sky light at
        // the position with the maximum light level.
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    /** Walks the ray block by block and returns the first block the context accepts, else a miss. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 a = ctx.from, b = ctx.to;
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        int x = (int) Math.floor(a.f_82479_), y = (int) Math.floor(a.f_82480_), z = (int) Math.floor(a.f_82481_);
        int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
        double tx = border(a.f_82479_, x, sx, dx), ty = border(a.f_82480_, y, sy, dy), tz = border(a.f_82481_, z, sz, dz);
        double t = 0;
        Direction face = null;
        while (t <= 1) {
            BlockPos pos = new BlockPos(x, y, z);
            // Every accepted block is treated as a full cube, so the hit point and face are where
            // the ray enters the cell; Minecraft clips against the block's outline shape, so thin
            // blocks such as torches or grass are hit only on their smaller shape, or missed.
            if (ctx.accepts(m_8055_(pos))) {
                Vec3 at = new Vec3(a.f_82479_ + dx * t, a.f_82480_ + dy * t, a.f_82481_ + dz * t);
                return new BlockHitResult(at, face == null ? nearest(-dx, -dy, -dz) : face, pos, face == null);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += 1 / Math.abs(dx);
                x += sx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                ty += 1 / Math.abs(dy);
                y += sy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                tz += 1 / Math.abs(dz);
                z += sz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.m_82426_(b, nearest(-dx, -dy, -dz),
                BlockPos.m_274561_(b.f_82479_, b.f_82480_, b.f_82481_));
    }

    /** Ray fraction at which the ray first leaves the cell along one axis. */
    private static double border(double from, int cell, int step, double delta) {
        if (delta == 0) return Double.MAX_VALUE;
        return (step > 0 ? cell + 1 - from : from - cell) / Math.abs(delta);
    }

    private static Direction nearest(double x, double y, double z) {
        if (Math.abs(x) >= Math.abs(y) && Math.abs(x) >= Math.abs(z)) return x > 0 ? Direction.EAST : Direction.WEST;
        if (Math.abs(y) >= Math.abs(z)) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
