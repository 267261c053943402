package com.evsania.detailedmap.client.diorama;

import javax.annotation.Nullable;

/**
 * The chunks and height range a tile is built from.
 */
public interface ChunkSource {
    /** The chunk's snapshot, or null if it cannot be had. */
    @Nullable ChunkSnapshot chunk(int cx, int cz, boolean loadable);

    /**
     * The default roof() returns Integer.MIN_VALUE, the same value as NO_ROOF, so a source without
     * a roof need not override it.
     */
    int minY();
    int maxY();

    /** Where a build scans down from. */
    int topY();

    /** The roof height of the tile, or {@link #NO_ROOF} when there is none. */
    default int roof() { return Integer.MIN_VALUE; }

    /** Whether the tile is viewed from straight above. */
    default boolean topDown() { return false; }

    /** No roof. */
    int NO_ROOF = Integer.MIN_VALUE;
}
