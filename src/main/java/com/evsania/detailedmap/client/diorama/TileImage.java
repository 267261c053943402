package com.evsania.detailedmap.client.diorama;

import java.util.List;

import javax.annotation.Nullable;

/**
 * One baked tile result: full rebakes carry complete mips; incremental
 * rebakes carry the re-baked blocks (32x32 px) so only those pay the
 * upload + mip-chain cost.
 */
public record TileImage(TileKey key, @Nullable int[][] mips, List<Patch> patches, int generation) {

    /** Block edge in pixels. */
    public static final int BLOCK = 32;

    public static TileImage full(TileKey key, int[][] mips) {
        // Generation stays 0 until withGeneration stamps it.
        return new TileImage(key, mips, List.of(), 0);
    }

    public static TileImage partial(TileKey key, List<Patch> patches) {
        // Partial images carry null mips, which is what isFull() tests.
        return new TileImage(key, null, patches, 0);
    }

    /** Same payload stamped with the given generation. */
    public TileImage withGeneration(int generation) {
        return new TileImage(key, mips, patches, generation);
    }

    public boolean isFull() {
        // A partial image with an empty patch list is not full, yet it carries nothing.
        return mips != null;
    }

    /** @param blockX block column (0..15) from the tile's west edge */
    public record Patch(int blockX, int blockY, int[][] mips) {
    }
}
