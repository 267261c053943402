package com.evsania.detailedmap.client.diorama;

import com.evsania.detailedmap.map.MapSampler;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Block, solid and light lookups over chunk snapshots from a {@link ChunkSource}.
 * <p>
 * Chunks are requested once and decoded lazily per section into flat id arrays and solid
 * bitmasks. A 32x32 direct-mapped table sits in front of the chunk cache, and the last
 * section used by {@link #state} and {@link #solid} is remembered separately.
 */
final class VoxelReader {

    /** Returned by {@link #state} where there is no chunk data. */
    static final int UNKNOWN = -1;
    /**
     * Palette id of the default air state, used for cells outside the build height and for
     * sections without data.
     */
    static final int AIR_ID = Block.f_49791_.m_7447_(Blocks.f_50016_.m_49966_());

    /**
     * Shared by every chunk for sections that have no data; callers must not write into it.
     */
    private static final int[] AIR_SECTION = new int[4096];
    static {
        Arrays.fill(AIR_SECTION, AIR_ID);
    }

    /** Mask with no solid cells. */
    private static final long[] NOTHING_SOLID = new long[64];

    /**
     * 5 bits per axis gives 32x32 = 1024 slots, matching the table arrays.
     */
    private static final int TABLE_BITS = 5;
    private static final int TABLE_MASK = (1 << TABLE_BITS) - 1;

    private final ChunkSource source;
    private final BlockLooks looks;
    private final boolean allowSynthetic;
    private final int minY;
    private final int maxY;

    private final Long2ObjectOpenHashMap<Decoded> cache = new Long2ObjectOpenHashMap<>();
    /**
     * Holds every key ever requested, including chunks that returned null, while cache holds only
     * non-null results; together they keep a missing chunk from being requested again.
     */
    private final LongOpenHashSet asked = new LongOpenHashSet();

    /** Direct-mapped 32x32 table, indexed by (chunkX & 31, chunkZ & 31). */
    private final int[] tableX = new int[1024];
    private final int[] tableZ = new int[1024];
    private final Decoded[] tableChunk = new Decoded[1024];

    /**
     * MIN_VALUE sentinels force enterSection on the first call.
     */
    private int sectionX = Integer.MIN_VALUE;
    private int sectionY = Integer.MIN_VALUE;
    private int sectionZ = Integer.MIN_VALUE;
    @Nullable private int[] sectionIds;
    private boolean sectionSynthetic;

    /**
     * A separate cursor from state() so that alternating state() and solid() calls on different
     * sections do not evict each other.
     */
    private int solidX = Integer.MIN_VALUE;
    private int solidY = Integer.MIN_VALUE;
    private int solidZ = Integer.MIN_VALUE;
    @Nullable private long[] solidMask;

    VoxelReader(ChunkSource source, BlockLooks looks, boolean allowSynthetic) {
        this.source = source;
        this.looks = looks;
        this.allowSynthetic = allowSynthetic;
        this.minY = source.minY();
        this.maxY = source.maxY();
        // x >> 4 of an int can never be Integer.MIN_VALUE, so a slot with this X never matches;
        // tableZ needs no sentinel.
        Arrays.fill(this.tableX, Integer.MIN_VALUE); /* marks empty table slots */
    }

    /** Palette id at (x,y,z); AIR_ID outside the build height, UNKNOWN where there is no data. */
    int state(int x, int y, int z) {
        if (y < this.minY || y >= this.maxY) {
            return AIR_ID;
        }
        // Arithmetic shift floors toward negative infinity: x = -1 lands in section -1, local x
        // 15.
        final int sx = x >> 4;
        final int sy = y >> 4;
        final int sz = z >> 4;
        if (sx != this.sectionX || sy != this.sectionY || sz != this.sectionZ) {
            this.enterSection(sx, sy, sz);
        }
        final int[] ids = this.sectionIds;
        // Index layout is y<<8 | z<<4 | x, e.g. local (x3, y2, z1) gives 512 + 16 + 3 = 531.
        return ids == null ? UNKNOWN : ids[((y & 15) << 8) | ((z & 15) << 4) | (x & 15)];
    }

    /** Whether the section of the most recent state() call comes from a synthetic chunk. */
    boolean lastSynthetic() {
        return this.sectionSynthetic;
    }

    private void enterSection(int sx, int sy, int sz) {
        final Decoded chunk = this.chunk(sx, sz);
        if (chunk == null) {
            this.sectionIds = null;
            this.sectionSynthetic = false;
        } else {
            // The section index is relative to the snapshot's lowest section; a chunk with data
            // but no such section reads as air, not UNKNOWN.
            final int[] ids = chunk.section(sy - chunk.snapshot.minSectionY, this.looks);
            this.sectionIds = ids == null ? AIR_SECTION : ids;
            this.sectionSynthetic = chunk.snapshot.synthetic;
        }
        this.sectionX = sx;
        this.sectionY = sy;
        this.sectionZ = sz;
    }

    /**
     * Solid bit of the cell: 1 if opaque, 0 if not or outside the build height,
     * -1 where there is no chunk data.
     */
    int solid(int x, int y, int z) {
        if (y < this.minY || y >= this.maxY) {
            return 0;
        }
        final int sx = x >> 4;
        final int sy = y >> 4;
        final int sz = z >> 4;
        if (sx != this.solidX || sy != this.solidY || sz != this.solidZ) {
            this.enterSolidSection(sx, sy, sz);
        }
        final long[] mask = this.solidMask;
        if (mask == null) {
            return -1;
        }
        final int i = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
        // i >> 6 picks the word and the long shift uses only the low 6 bits of i, e.g. i = 531
        // reads word 8, bit 19.
        return (int) ((mask[i >> 6] >>> i) & 1L);
    }

    private void enterSolidSection(int sx, int sy, int sz) {
        final Decoded chunk = this.chunk(sx, sz);
        this.solidMask = chunk == null ? null : chunk.solid(sy - chunk.snapshot.minSectionY, this.looks);
        this.solidX = sx;
        this.solidY = sy;
        this.solidZ = sz;
    }

    /**
     * Highest solid top (world Y one above the highest opaque block) over the given chunk
     * range, {@link Integer#MIN_VALUE} if none; {@link Integer#MAX_VALUE} if a chunk in the
     * range has not been requested yet. Does not request chunks itself.
     */
    int solidTop(int chunkX0, int chunkZ0, int chunkX1, int chunkZ1) {
        int top = Integer.MIN_VALUE;
        for (int cx = chunkX0; cx <= chunkX1; cx++) {
            for (int cz = chunkZ0; cz <= chunkZ1; cz++) {
                final int slot = ((cx & TABLE_MASK) << TABLE_BITS) | (cz & TABLE_MASK);
                final Decoded chunk;
                // A table hit avoids both hash lookups; a miss here neither fills the table nor
                // requests the chunk.
                if (this.tableX[slot] == cx && this.tableZ[slot] == cz) {
                    chunk = this.tableChunk[slot];
                } else {
                    final long key = ChunkSnapshot.key(cx, cz);
                    if (!this.asked.contains(key)) {
                        // The first unrequested chunk ends the scan, so the result says nothing
                        // about the chunks after it.
                        return Integer.MAX_VALUE;
                    }
                    chunk = this.cache.get(key);
                }
                if (chunk != null) {
                    top = Math.max(top, chunk.solidTop(this.looks));
                }
            }
        }
        return top;
    }

    /** Block light 0..15 of the cell; 0 outside the build height or without data. */
    int blockLight(int x, int y, int z) {
        if (y < this.minY || y >= this.maxY) {
            return 0;
        }
        final Decoded chunk = this.chunk(x >> 4, z >> 4);
        if (chunk == null) {
            return 0;
        }
        return chunk.snapshot.blockLight((y >> 4) - chunk.snapshot.minSectionY, x & 15, y & 15, z & 15);
    }

    /**
     * Sky light 0..15 of the cell: 0 below the build height, 15 above it or where there is
     * no data.
     */
    int skyLight(int x, int y, int z) {
        if (y < this.minY) {
            return 0;
        }
        if (y >= this.maxY) {
            return 15;
        }
        final Decoded chunk = this.chunk(x >> 4, z >> 4);
        if (chunk == null) {
            return 15;
        }
        return chunk.snapshot.skyLight((y >> 4) - chunk.snapshot.minSectionY, x & 15, y & 15, z & 15);
    }

    /** Snapshot of the chunk containing the cell, null if the chunk has no data. */
    @Nullable
    ChunkSnapshot snapshot(int x, int z) {
        final Decoded chunk = this.chunk(x >> 4, z >> 4);
        return chunk == null ? null : chunk.snapshot;
    }

    /** A decoded chunk, requested from the source at most once; null = no data. */
    @Nullable
    private Decoded chunk(int chunkX, int chunkZ) {
        final int slot = ((chunkX & TABLE_MASK) << TABLE_BITS) | (chunkZ & TABLE_MASK);
        if (this.tableX[slot] == chunkX && this.tableZ[slot] == chunkZ) {
            return this.tableChunk[slot];
        }
        final long key = ChunkSnapshot.key(chunkX, chunkZ);
        Decoded decoded = this.cache.get(key);
        // add() returns false for a key already asked, so a chunk that came back null stays null
        // without a new request.
        if (decoded == null && this.asked.add(key)) {
            final ChunkSnapshot snapshot = this.source.chunk(chunkX, chunkZ, this.allowSynthetic);
            decoded = snapshot == null ? null : new Decoded(snapshot, this.minY, this.maxY);
            if (decoded != null) {
                this.cache.put(key, decoded);
            }
        }
        // Null results are stored too, so repeated lookups of a missing chunk stay cheap.
        this.tableX[slot] = chunkX;
        this.tableZ[slot] = chunkZ;
        this.tableChunk[slot] = decoded;
        return decoded;
    }

    /** One decoded chunk: lazily flattened id sections plus solid bitmasks. */
    private static final class Decoded {
        final ChunkSnapshot snapshot;
        final int[][] sections;
        final boolean[] decoded;
        final long[][] solid;
        final int worldMinY;
        final int worldMaxY;

        /** Cached result of solidTop(); MAX_VALUE until computed. */
        int solidTop = Integer.MAX_VALUE;

        Decoded(ChunkSnapshot snapshot, int worldMinY, int worldMaxY) {
            this.snapshot = snapshot;
            this.sections = new int[snapshot.sectionCount][];
            this.decoded = new boolean[snapshot.sectionCount];
            this.solid = new long[snapshot.sectionCount][];
            this.worldMinY = worldMinY;
            this.worldMaxY = worldMaxY;
        }

        long[] solid(int index, BlockLooks looks) {
            // NOTHING_SOLID is shared and must not be written into.
            if (index < 0 || index >= this.solid.length) {
                /* Outside the snapshot: nothing solid. */
                return NOTHING_SOLID;
            }
            long[] mask = this.solid[index];
            if (mask == null) {
                final int[] ids = this.section(index, looks);
                if (ids == null) {
                    mask = NOTHING_SOLID;
                } else {
                    mask = new long[64];
                    final byte[] kind = looks.kind;
                    for (int i = 0; i < 4096; i++) {
                        final int id = ids[i];
                        // Only SOLID sets the bit; negative ids and ids beyond the kind table
                        // count as not solid.
                        if (id >= 0 && id < kind.length && kind[id] == BlockLooks.SOLID) {
                            mask[i >> 6] |= 1L << i;
                        }
                    }
                }
                this.solid[index] = mask;
            }
            return mask;
        }

        /** @see VoxelReader#solidTop(int, int, int, int) */
        int solidTop(BlockLooks looks) {
            if (this.solidTop == Integer.MAX_VALUE) {
                int top = Integer.MIN_VALUE;
                // Scans from the top section down and stops at the first section with any solid
                // bit.
                for (int index = this.sections.length - 1; index >= 0 && top == Integer.MIN_VALUE; index--) {
                    final long[] mask = this.solid(index, looks);
                    for (int word = 63; word >= 0; word--) {
                        if (mask[word] != 0L) {
                            // Since y occupies the high bits of the index, the highest set bit is
                            // the highest cell: word 8 with 44 leading zeros gives 8*64 + 63 - 44
                            // = 531, local y 531 >> 8 = 2, and the top is one above it.
                            final int highest = (word << 6) + 63 - Long.numberOfLeadingZeros(mask[word]);
                            top = ((this.snapshot.minSectionY + index) << 4) + (highest >> 8) + 1;
                            break;
                        }
                    }
                }
                // A chunk with nothing solid caches MIN_VALUE, which differs from the MAX_VALUE
                // marker, so the scan runs only once.
                this.solidTop = top;
            }
            return this.solidTop;
        }

        /** Flat ids of a section, decoded once; null outside the range or where the section has no data. */
        @Nullable
        int[] section(int index, BlockLooks looks) {
            if (index < 0 || index >= this.sections.length) {
                return null;
            }
            if (!this.decoded[index]) {
                // Marked before decoding so a section without data (left null) is not decoded
                // again.
                this.decoded[index] = true;
                if (this.snapshot.synthetic) {
                    this.sections[index] = this.buildSynthetic(index, looks);
                } else {
                    final PalettedContainer<BlockState> states = this.snapshot.section(index);
                    final BlockState uniform = this.snapshot.uniformSection(index);
                    if (uniform != null) {
                        /* Uniform section: one id for every cell. */
                        final int[] ids = new int[4096];
                        Arrays.fill(ids, Block.f_49791_.m_7447_(uniform));
                        this.sections[index] = ids;
                    } else if (states != null) {
                        final int[] ids = new int[4096];
                        BlockState lastState = null;
                        int lastId = AIR_ID;
                        for (int y = 0; y < 16; y++) {
                            for (int z = 0; z < 16; z++) {
                                for (int x = 0; x < 16; x++) {
                                    final BlockState state = states.m_63087_(x, y, z);
                                    if (state != lastState) {
                                        /* Look the id up only when the state changes. */
                                        lastState = state;
                                        lastId = Block.f_49791_.m_7447_(state);
                                        // A negative id from the registry falls back to air.
                                        if (lastId < 0) {
                                            lastId = AIR_ID;
                                        }
                                    }
                                    ids[(y << 8) | (z << 4) | x] = lastId;
                                }
                            }
                        }
                        this.sections[index] = ids;
                    }
                }
            }
            return this.sections[index];
        }

        /**
         * Section built from the synthetic column heights: the top block at the surface height,
         * the side block in the three blocks below it, stone further down and air above.
         * Null if no column reaches into the section.
         */
        @Nullable
        private int[] buildSynthetic(int index, BlockLooks looks) {
            // World Y of the section bottom, e.g. minSectionY -4 and index 5 give 1 << 4 = 16.
            final int y0 = (this.snapshot.minSectionY + index) << 4;
            int[] ids = null;
            final int stone = looks.pseudo(8224125);
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    final int h = this.snapshot.synthHeight(lx, lz);
                    /* UNKNOWN_HEIGHT: no surface in this column. */
                    if (h == MapSampler.UNKNOWN_HEIGHT || h < y0) {
                        continue;
                    }
                    if (ids == null) {
                        ids = new int[4096];
                        Arrays.fill(ids, AIR_ID);
                    }
                    final int col = (lz << 4) | lx;
                    final int topId = looks.pseudo(this.snapshot.synthTop[col]);
                    final int sideId = looks.pseudo(this.snapshot.synthSide[col]);
                    // Clamps to the section top; a surface above the section fills all 16 cells.
                    final int yEnd = Math.min(15, h - y0);
                    for (int ly = 0; ly <= yEnd; ly++) {
                        final int y = y0 + ly;
                        // For h = 70: y 70 gets the top block, 67..69 the side block, and 66 and
                        // below stone.
                        final int id = y == h ? topId : (y >= h - 3 ? sideId : stone);
                        ids[(ly << 8) | (lz << 4) | lx] = id;
                    }
                }
            }
            return ids;
        }
    }
}
