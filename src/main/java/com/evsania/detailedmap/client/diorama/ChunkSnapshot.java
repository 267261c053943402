package com.evsania.detailedmap.client.diorama;

import com.evsania.detailedmap.map.MapSampler;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Everything the tile builder needs, copied off the client once per chunk, so a worker thread
 * never reads the live {@link net.minecraft.world.level.chunk.LevelChunk}.
 *
 * <p>A snapshot is either <em>real</em> or <em>synthetic</em>. A real one is taken from a client
 * chunk: block-state sections, block and sky light, and biome tints. A synthetic one is built from
 * packed per-column colours and heights: it has no blocks and full flat sky light.
 */
public final class ChunkSnapshot {
    /**
     * For a synthetic snapshot, sectionCount runs from minY up to maxY rounded up to whole
     * sections, and is never below 1.
     */
    public final int chunkX, chunkZ, minSectionY, sectionCount;
    /** True for a snapshot built from packed colours and heights rather than a chunk. */
    public final boolean synthetic;

    /**
     * Per section; null for empty sections, for sections kept in uniform instead, and throughout a
     * synthetic snapshot.
     */
    @Nullable private final PalettedContainer<BlockState>[] states;
    /** Per section, the single block state kept instead of a container copy when the container is small. */
    @Nullable private final BlockState[] uniform;
    private final boolean hasSkyLight;
    /** Per-section copies of block and sky light; an entry is null where the engine had none. */
    @Nullable private final DataLayer[] blockLight;
    @Nullable private final DataLayer[] skyLight;

    /** Biome tints per column, indexed z*16+x. */
    public final int[] grass = new int[256], foliage = new int[256], water = new int[256];

    /** Synthetic: the top and side colour (RGB) of each column. */
    @Nullable final int[] synthTop, synthSide;
    /** Synthetic: the surface height of each column, UNKNOWN_HEIGHT where unknown. */
    @Nullable final short[] synthHeight;

    /** The version of the data a synthetic snapshot was built from; 0 for a real chunk. */
    public final int sourceVersion;

    /** Top of the chunk's surface; {@code Integer.MIN_VALUE} for an empty one. */
    public final int maxY;

    /**
     * An estimate of this chunk's terrain floor: the lowest surface height less 24, or the world's
     * minimum Y when there is no surface.
     */
    public final int floorY;

    /**
     * Reads the live chunk and the level's light engine, so it must run where those may be read;
     * only the finished snapshot goes to workers.
     */
    private ChunkSnapshot(LevelChunk chunk, ClientLevel level) {
        this.chunkX = chunk.m_7697_().f_45578_;
        this.chunkZ = chunk.m_7697_().f_45579_;
        this.minSectionY = chunk.m_151560_();
        this.synthetic = false;
        this.synthTop = null; this.synthSide = null; this.synthHeight = null;

        sourceVersion = 0;
        LevelChunkSection[] secs = chunk.m_7103_();
        this.sectionCount = secs.length;
        this.states = new PalettedContainer[secs.length];
        this.uniform = new BlockState[secs.length];
        this.hasSkyLight = level.m_6042_().f_223549_();
        this.blockLight = new DataLayer[secs.length];
        this.skyLight = new DataLayer[secs.length];
        LevelLightEngine light = level.m_5518_();
        for (int i = 0; i < secs.length; i++) {
            var s = secs[i];
            if (s != null && !s.m_188008_()) {
                PalettedContainer<BlockState> st = s.m_63019_();
                // A small container keeps just its first state; larger ones are copied whole.
                if (st.m_63137_() < 512) uniform[i] = st.m_63087_(0, 0, 0);
                else states[i] = st.m_199931_();
            }
            // Light is copied for every section index, including empty sections.
            var sp = SectionPos.m_123173_(chunkX, minSectionY + i, chunkZ);
            // A throw leaves both light entries of this section null, so block light reads 0 and
            // sky light falls through to the sections above.
            try {
                var b = light.m_75814_(LightLayer.BLOCK).m_8079_(sp);
                var sky = light.m_75814_(LightLayer.SKY).m_8079_(sp);
                blockLight[i] = b == null ? null : b.m_62569_();
                skyLight[i] = sky == null ? null : sky.m_62569_();
            } catch (Throwable ignore) {} // light must never take a tile down with it
        }
        // Highest WORLD_SURFACE and lowest MOTION_BLOCKING height over all columns.
        int top = Integer.MIN_VALUE, floor = Integer.MAX_VALUE;
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
            top = Math.max(top, chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz));
            floor = Math.min(floor, chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, lx, lz));
        }
        var tints = BiomeTints.of(chunk, level);
        System.arraycopy(tints.grass, 0, grass, 0, 256);
        System.arraycopy(tints.foliage, 0, foliage, 0, 256);
        System.arraycopy(tints.water, 0, water, 0, 256);
        // A top at or below chunk.m_141937_() means no column has a surface, so maxY takes the
        // empty marker.
        this.maxY = top <= chunk.m_141937_() ? Integer.MIN_VALUE : top;
        // Example: a lowest MOTION_BLOCKING height of 62 gives floorY 38.
        this.floorY = floor == Integer.MAX_VALUE ? chunk.m_141937_() : floor - 24;
    }

    /**
     * top, height and side are read at indices 0 to 255 as z*16+x, and side only for known
     * columns. Unknown columns keep top and side colour 0.
     */
    private ChunkSnapshot(int chunkX, int chunkZ, int minY, int maxY, int[] top, short[] height, int[] side, int version) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        // The arithmetic shift floors, so minY -64 gives section -4 and minY -1 gives section -1.
        this.minSectionY = minY >> 4;
        // Example: minY -64 and maxY 320 give (384 + 15) >> 4 = 24 sections.
        this.sectionCount = Math.max(1, (maxY - minY + 15) >> 4);
        this.synthetic = true;
        this.states = null; this.uniform = null; this.blockLight = null; this.skyLight = null;
        this.hasSkyLight = true; // flat full light
        this.sourceVersion = version;
        this.synthTop = new int[256];
        this.synthSide = new int[256];
        this.synthHeight = new short[256];

        int slabTop = Integer.MIN_VALUE, slabFloor = Integer.MAX_VALUE;
        for (int i = 0; i < 256; i++) {
            int t = top[i];
            short h = height[i];
            // The top byte of a packed colour is its alpha; zero alpha means no colour.
            if (t >>> 24 == 0 || h == MapSampler.UNKNOWN_HEIGHT) {
                // No colour or no height: the column stays unknown.
                synthHeight[i] = MapSampler.UNKNOWN_HEIGHT;
                continue;
            }
            synthHeight[i] = h;
            synthTop[i] = t & 0xFFFFFF;
            // A side colour with zero alpha is missing; derive one from the top colour.
            synthSide[i] = ((side[i] >>> 24 != 0 ? side[i] : MapSampler.guessSide(t)) & 0xFFFFFF);
            // maxY is one above the highest surface block, so h 70 gives 71. With no known column
            // it stays Integer.MIN_VALUE, the same empty marker as the real path.
            slabTop = Math.max(slabTop, h + 1);
            slabFloor = Math.min(slabFloor, h);
        }
        this.maxY = slabTop;
        // Same estimate as the real path.
        this.floorY = slabFloor == Integer.MAX_VALUE ? minY : slabFloor - 24;
    }

    public static ChunkSnapshot take(LevelChunk chunk, ClientLevel level) {
        return new ChunkSnapshot(chunk, level);
    }

    public static ChunkSnapshot synthetic(int chunkX, int chunkZ, int minY, int maxY,
                                          int[] top, short[] height, int[] side, int version) {
        return new ChunkSnapshot(chunkX, chunkZ, minY, maxY, top, height, side, version);
    }

    /**
     * Null for empty, uniform and synthetic sections; when this is null, check uniformSection.
     */
    @Nullable public PalettedContainer<BlockState> section(int index) { return states == null ? null : states[index]; }
    /** The section's single block state, when it was stored as one. */
    @Nullable public BlockState uniformSection(int index) { return uniform == null ? null : uniform[index]; }

    /** The surface height of a synthetic column, or UNKNOWN_HEIGHT when unknown or not synthetic. */
    public int synthHeight(int lx, int lz) { return synthHeight == null ? MapSampler.UNKNOWN_HEIGHT : synthHeight[lz << 4 | lx]; }

    /** Block light 0-15 of block (x,y,z) inside the given section; 0 for out-of-range or absent. */
    public int blockLight(int sectionIndex, int x, int y, int z) {
        // Only sectionIndex is range-checked; x, y and z are passed on as given.
        if (blockLight == null || sectionIndex < 0 || sectionIndex >= blockLight.length) return 0;
        var l = blockLight[sectionIndex];
        return l == null ? 0 : l.m_62560_(x, y, z);
    }

    /** Sky light 0-15 of block (x,y,z). 0 without sky or below the stored sections, 15 above them
        or when no light was stored. An absent section takes the bottom layer of the next stored
        section above it, or 15 when there is none. */
    public int skyLight(int sectionIndex, int x, int y, int z) {
        if (!hasSkyLight) return 0;
        if (skyLight == null) return 15;
        if (sectionIndex < 0) return 0;
        if (sectionIndex >= skyLight.length) return 15; // above the stored range: always sky
        var l = skyLight[sectionIndex];
        if (l != null) return l.m_62560_(x, y, z);
        // Only layer y = 0 of the next stored section is read, so light from above is carried down
        // into the gap.
        for (int i = sectionIndex + 1; i < skyLight.length; i++)
            if (skyLight[i] != null) return skyLight[i].m_62560_(x, 0, z);
        return 15;
    }

    public long key() { return key(chunkX, chunkZ); }
    /**
     * chunkZ is masked so a negative value does not sign-extend over chunkX; (1, -1) gives
     * 0x00000001FFFFFFFF.
     */
    public static long key(int chunkX, int chunkZ) { return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL); }
}
