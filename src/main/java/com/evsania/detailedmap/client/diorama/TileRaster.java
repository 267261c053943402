package com.evsania.detailedmap.client.diorama;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * The column map of a tile: for every pixel the index of the block column whose surface it shows
 * (-1 where none), together with the surface heights it was painted from.
 */
final class TileRaster {

    static final int NONE = Integer.MIN_VALUE;

    /** First block column and extent of the height grid, in blocks. */
    final int x0, z0, width, depth;
    /** Per tile pixel, the column index painted there (-1 where nothing is seen). */
    final int[] column;
    /** Surface height per block column, {@code width×(depth+1)}; {@link #NONE} where unknown. */
    final int[] height;
    final VoxelReader reader;

    private TileRaster(int x0, int z0, int width, int depth, int[] column, int[] height, VoxelReader reader) {
        this.x0 = x0; this.z0 = z0; this.width = width; this.depth = depth;
        this.column = column; this.height = height; this.reader = reader;
    }

    /** The chunks a tile can show, padded: {@code {cx0, cz0, cx1, cz1}}. */
    static int[] chunkRange(TileKey key, ChunkSource source) {
        boolean top = source.topDown();
        // A topY of Integer.MIN_VALUE means no cap, so the bottom edge is projected at maxY;
        // otherwise at the lower of maxY and topY.
        int high = Math.min(source.maxY(), source.topY() == Integer.MIN_VALUE ? source.maxY() : source.topY());
        int cx0 = Math.floorDiv((int) Math.floor(key.minU()), 16);
        // Tiles are 128 blocks wide, so minU + 128 is the column just past the right edge, and its
        // chunk is included too.
        int cx1 = Math.floorDiv((int) Math.floor(key.minU()) + 128, 16);
        int cz0 = Math.floorDiv((int) Math.floor(Projection.zAt(top, key.minV(), source.minY())) - 2, 16);
        // The top edge is projected at minY and the bottom edge at the capped height, each with 2
        // blocks of slack, before rounding out to whole chunks.
        int cz1 = Math.floorDiv((int) Math.ceil(Projection.zAt(top, key.minV() + 128.0, high)) + 2, 16);
        return new int[]{cx0, cz0, cx1, cz1};
    }

    /** Reads the surface heights under a tile and paints its column map. */
    static TileRaster of(TileKey key, ChunkSource source, BlockLooks looks) {
        // 512 pixels at 4 per block (see paint) span the 128 block columns of a tile.
        int size = 512;
        boolean top = source.topDown();
        double sin = Projection.sin(top), cos = Projection.cos(top);
        int minU = (int) Math.floor(key.minU());
        double minV = key.minV();
        int[] range = chunkRange(key, source);
        int z0 = range[1] << 4;
        // Whole chunks: cz0 = -3 and cz1 = 4 give z0 = -48 and depth 8 × 16 = 128 rows.
        int depth = (range[3] - range[1] + 1) << 4;
        int width = 128;
        VoxelReader reader = new VoxelReader(source, looks, true);
        // One extra row, so the last row can see the height south of it.
        int[] height = new int[width * (depth + 1)];
        for (int gz = 0; gz <= depth; gz++)
            for (int gx = 0; gx < width; gx++) height[gz * width + gx] = surface(reader, source, looks, minU + gx, z0 + gz);
        int[] column = new int[size * size];
        TileRaster raster = new TileRaster(minU, z0, width, depth, column, height, reader);
        raster.paint(column, minV, sin, cos, null);
        return raster;
    }

    /** Paints the same footprint with a value per column instead of the column index; negative values stay unpainted. */
    int[] footprint(TileKey key, boolean top, int[] value) {
        int[] out = new int[512 * 512];
        paint(out, key.minV(), Projection.sin(top), Projection.cos(top), value);
        return out;
    }

    private void paint(int[] out, double minV, double sin, double cos, @Nullable int[] value) {
        int size = 512, ppu = 4;
        Arrays.fill(out, -1);
        // Rows run north to south, so a column further south paints over what it covers of the
        // columns behind it.
        for (int gz = 0; gz < depth; gz++) {
            int z = z0 + gz;
            for (int gx = 0; gx < width; gx++) {
                int col = gz * width + gx;
                int v = value == null ? col : value[col];
                if (v < 0) continue;
                int hh = height[col];
                if (hh == NONE) continue;
                int south = height[(gz + 1) * width + gx];
                // Screen rows of the top face, which spans z to z + 1 at height hh + 1, taken
                // relative to minV at 4 pixels per unit.
                double top0 = (z * sin - (hh + 1) * cos - minV) * ppu;
                double top1 = ((z + 1) * sin - (hh + 1) * cos - minV) * ppu;
                // A lower neighbor to the south exposes this column's side down to its surface.
                double end = south != NONE && south < hh ? ((z + 1) * sin - (south + 1) * cos - minV) * ppu : top1;
                // Row r is painted when its centre r + 0.5 lies in [top0, end). r0 has no upper
                // clamp; the check below skips columns lying wholly past the bottom.
                int r0 = Math.max(0, (int) Math.ceil(top0 - 0.5));
                int r2 = Math.max(0, Math.min(size, (int) Math.ceil(end - 0.5)));
                if (r0 >= r2) continue;
                // Column gx covers pixels 4gx to 4gx + 3 of each row.
                int px0 = gx * ppu;
                for (int r = r0; r < r2; r++) Arrays.fill(out, r * size + px0, r * size + px0 + ppu, v);
            }
        }
    }

    /** The world block column behind a column index. */
    int worldX(int col) { return x0 + col % width; }
    /**
     * Inverse of col = gz × width + gx.
     */
    int worldZ(int col) { return z0 + col / width; }

    /**
     * The height of the topmost visible block in a column, or {@link #NONE} when the column is not
     * loaded or shows nothing. Blocks of kind 0 and 5 are looked through.
     */
    private static int surface(VoxelReader reader, ChunkSource source, BlockLooks looks, int x, int z) {
        ChunkSnapshot snapshot = reader.snapshot(x, z);
        if (snapshot == null || snapshot.maxY == Integer.MIN_VALUE) return NONE;
        int floor = source.minY();
        // maxY is exclusive, so the scan starts one below the lower of the chunk's and the
        // source's limit.
        int y = Math.min(snapshot.maxY, source.maxY()) - 1;
        if (source.roof() != Integer.MIN_VALUE) {
            // Under a roof: start below it and pass the SOLID blocks right under it.
            y = Math.min(y, source.roof() - 1);
            while (y >= floor && kind(reader, looks, x, y, z) == BlockLooks.SOLID) y--;
        }
        // Here an unreadable state (-1) ends the column with NONE, whereas kind() reads it as AIR
        // and the roof pass walks through it.
        while (y >= floor) {
            int id = reader.state(x, y, z);
            if (id == -1) return NONE;
            byte kind = id < looks.kind.length ? looks.kind[id] : BlockLooks.SOLID;   // unknown states count as SOLID
            if (kind != BlockLooks.AIR && kind != BlockLooks.PLANT) return y;
            y--;
        }
        return NONE;
    }

    private static byte kind(VoxelReader reader, BlockLooks looks, int x, int y, int z) {
        int id = reader.state(x, y, z);
        return id == -1 ? BlockLooks.AIR : id < looks.kind.length ? looks.kind[id] : BlockLooks.SOLID;
    }
}
