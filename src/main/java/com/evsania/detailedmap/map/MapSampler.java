/*
 * Turns a loaded chunk into map data for each of its 256 columns. It picks a top block: surface
 * mode uses the WORLD_SURFACE heightmap, and the other two modes scan down for a floor from a
 * slice or from the dimension top. It then walks down past air, snow layers and non-solid blocks,
 * and stores a packed ARGB top colour, that block's Y and, if asked, a side colour. columnColor
 * shades water by depth, blockColor searches down for a map colour and applies the optional
 * Tinter, and sideColor derives the wall shade. One MutableBlockPos is shared by every helper, and
 * waterColor relies on it still pointing at the water block.
 */
package com.evsania.detailedmap.map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

public final class MapSampler {

    /** 地表模式：从 WORLD_SURFACE heightmap 取顶层。 */
    public static final int MODE_SURFACE = 0;
    /** 洞穴切片：{@code sliceY} 之下的第一个实体地面。 */
    public static final int MODE_CAVE = 1;
    /** 天花板模式：从维度逻辑高度顶端向下寻找第一个地面。 */
    public static final int MODE_CEILING = 2;

    /** 找不到地面时使用的深色实体色。 */
    public static final int SOLID_ROCK = 0xFF1E1E22;

    /** 未知高度的哨兵值。 */
    public static final short UNKNOWN_HEIGHT = Short.MIN_VALUE;

    /**
     * Side colour returned by sideColor when the block under the top matches Blocks.f_50440_, and
     * by guessSide for tops that lean green.
     */
    public static final int DIRT = 0xFF866043;
    public static final int STONE = 0xFF7D7D7D;

    private MapSampler() {}

    /** 有天花板的维度使用天花板模式，否则使用地表模式。 */
    public static int modeFor(Level level) {
        return level.m_6042_().f_63856_() ? MODE_CEILING : MODE_SURFACE;
    }

    /**
     * Convenience overload that passes null for sides, so no side colours are written.
     */
    public static void sample(LevelChunk chunk, int mode, int sliceY,
                       @Nullable Tinter tinter, int[] colors, short[] heights) {
        sample(chunk, mode, sliceY, tinter, colors, heights, null);
    }

    /**
     * 从一个 chunk 采样 16×16 列，把每列的颜色与高度写入 {@code colors}/{@code heights}，
     * 若给出 {@code sides} 则同时写入侧面颜色。
     */
    public static void sample(LevelChunk chunk, int mode, int sliceY,
                       @Nullable Tinter tinter, int[] colors, short[] heights, @Nullable int[] sides) {
        Level level = chunk.m_62953_();
        int minY = level.m_141937_();
        int baseX = chunk.m_7697_().m_45604_();
        int baseZ = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // In ceiling mode every column starts at the same Y: minY plus the dimension's height
        // value, minus one, which is the topmost block in range.
        int ceilingStart = minY + level.m_6042_().f_63865_() - 1;

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // The arrays are filled row by row along z, so they need at least 256 entries; for
                // example lx=3, lz=2 lands at index 35.
                int idx = lz * 16 + lx;
                int x = baseX + lx, z = baseZ + lz;
                int y;

                if (mode == MODE_SURFACE) {
                    // WORLD_SURFACE 是最顶层非空气方块之上的 Y，因此减 1。
                    y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz) - 1;
                    // A heightmap result below minY means the column holds no blocks, so it is
                    // written as transparent with the unknown-height sentinel.
                    if (y < minY) {
                        colors[idx] = 0;
                        heights[idx] = UNKNOWN_HEIGHT;
                        if (sides != null) sides[idx] = 0;
                        continue;
                    }
                } else {
                    // 洞穴/天花板：从起点向下扫描第一个地面，扫描深度有限。
                    int start;
                    int scanLimit;
                    // Cave mode scans at most 41 blocks starting just above the slice (sliceY=30
                    // checks 31 down to -9, clamped to minY); ceiling mode scans at most 201
                    // blocks.
                    if (mode == MODE_CAVE) {
                        start = sliceY + 1;
                        scanLimit = Math.max(minY, start - 40);
                    } else {
                        start = ceilingStart;
                        scanLimit = Math.max(minY, start - 200);
                    }
                    y = findFloor(chunk, p, x, z, start, scanLimit);
                    if (y == Integer.MIN_VALUE) {
                        // 扫描范围内没有地面 —— 标记为实体。
                        colors[idx] = SOLID_ROCK;
                        // A solid column reports the scan start as its height rather than the
                        // unknown sentinel.
                        heights[idx] = (short) start;
                        if (sides != null) sides[idx] = SOLID_ROCK;
                        continue;
                    }
                }

                // 向下最多走 16 格：穿过空气和雪层，停在流体、实体方块或树叶上。
                boolean snowTop = false;
                int steps = 0;

                // steps++ is a post-increment, so the body runs at most 16 times. If the limit is
                // hit while still on air, y stays there and blockColor's own downward fallback
                // takes over. The block at minY itself is never inspected here.
                while (y > minY && steps++ < 16) {
                    BlockState st = chunk.m_8055_(p.m_122178_(x, y, z));
                    if (st.m_60795_()) {
                        y--;
                        continue;
                    }
                    if (!st.m_60819_().m_76178_()) break;            // 流体 —— 停止并取色
                    if (st.m_60734_() instanceof SnowLayerBlock) {
                        snowTop = true;            // 记下雪层，继续向下取地面
                        y--;
                        continue;
                    }
                    if (st.m_280555_() || st.m_204336_(BlockTags.f_13035_)) break;

                    // 其他非实体方块被跳过。
                    y--;
                }

                int color = columnColor(chunk, p, x, y, z, minY, tinter);
                // 被雪层覆盖时使用雪色。
                if (snowTop && (color >>> 24) != 0) color = 0xFF_F8_FB_FF;
                colors[idx] = color;
                heights[idx] = (short) y;
                // sideColor runs after the top colour is final, so the colour it reuses includes
                // the snow override.
                if (sides != null) sides[idx] = sideColor(chunk, p, x, y, z, minY, tinter, color);
            }
        }
    }

    /** 从 {@code start} 向下扫描，返回经过开放空间后遇到的第一个非开放方块的 Y。
     *  {@code Integer.MIN_VALUE} 表示没有找到地面。 */
    private static int findFloor(LevelChunk chunk, BlockPos.MutableBlockPos p,
                                 int x, int z, int start, int scanLimit) {
        boolean seenAir = false;
        // A floor counts only after an open block has been seen. A start inside solid rock
        // therefore scans down through the rock to the next cavity, and the first non-open block
        // under that cavity is returned.
        for (int y = start; y >= scanLimit; y--) {
            BlockState st = chunk.m_8055_(p.m_122178_(x, y, z));
            // 开放 = 空气，或不含流体的非实体方块。
            boolean open = st.m_60795_() || !st.m_280555_() && st.m_60819_().m_76178_();
            if (open) {
                seenAir = true;
            } else if (seenAir) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static int waterColor(LevelChunk chunk, BlockState state, BlockPos.MutableBlockPos pos, @Nullable Tinter tinter) {
        // -1 is the Tinter's no-tint value, so a missing tinter and a tinter that declines both
        // use the level lookup below.
        int tint = -1;

        if (tinter != null) {
            tint = tinter.tint(chunk, state, pos);
        }

        if (tint == -1) {
            tint = chunk.m_62953_()
                    .m_204166_(pos)
                    .m_203334_()
                    .m_47557_()
                    .m_47972_();
        }

        // Only the RGB bits are returned; columnColor adds the alpha after shading.
        return tint & 0xFFFFFF;
    }

    private static int columnColor(LevelChunk c, BlockPos.MutableBlockPos p,
                                  int x, int y, int z, int minY, @Nullable Tinter tinter) {
        // Water takes its base colour from waterColor while p still points at the surface block;
        // the depth loop below moves p afterwards.
        BlockState st = c.m_8055_(p.m_122178_(x, y, z));
        if (st.m_60819_().m_205070_(FluidTags.f_13131_)) {
            // 水：颜色按深度加阴影，因此浅滩和深水可区分。
            int color = waterColor(c, st, p, tinter);
            // depth counts the water blocks under the surface, up to 12. Brightness is 1.05 - 0.04
            // * min(depth, 10): no water below gives 1.05, three blocks give 0.93, and ten or more
            // give 0.65.
            int depth = 0, sy = y;
            while (sy > minY && depth < 12) {
                sy--;
                if (!c.m_8055_(p.m_122178_(x, sy, z)).m_60819_().m_205070_(FluidTags.f_13131_)) break;
                depth++;
            }
            float b = 1.05f - Math.min(depth, 10) * 0.04f;
            return 0xFF_000000 | scale(color, b);
        }
        return blockColor(c, p, st, x, y, z, minY, tinter);
    }

    /** 取 y 处方块的地图色；若无地图色，最多向下 8 格寻找有地图色的方块。 */
    private static int blockColor(LevelChunk c, BlockPos.MutableBlockPos p, BlockState st,
                                  int x, int y, int z, int minY, @Nullable Tinter tinter) {
        // p is set first because callers may have moved it; both the map colour lookup and the
        // tinter use this position.
        p.m_122178_(x, y, z);
        MapColor mc = st.m_284242_(c, p);
        int guard = 0;
        // Steps down at most 8 blocks while the colour is the no-colour value, never going below
        // minY. p ends on the block whose colour is used, so the tinter sees that same block.
        while (mc == MapColor.f_283808_ && y > minY && guard++ < 8) {
            y--;
            st = c.m_8055_(p.m_122178_(x, y, z));
            mc = st.m_284242_(c, p);
        }
        // A result of 0 (zero alpha) tells callers there is no colour; they then keep a
        // transparent top or fall back to the top colour.
        if (mc == MapColor.f_283808_) return 0;
        int rgb = mc.f_283871_;
        // 有着色器时优先使用其生物群系色调。

        if (tinter != null) {
            int ti = tinter.tint(c, st, p);
            // Tinted colours are dimmed to 92%; for example 0x64C850 becomes 0x5CB849.
            if (ti != -1) rgb = scale(ti, 0.92f);
        }

        return 0xFF_000000 | (rgb & 0xFFFFFF);
    }

    /** 侧面颜色：水面压暗，树叶沿用顶色，其余取下方方块的颜色（草方块为泥土色）。 */
    private static int sideColor(LevelChunk c, BlockPos.MutableBlockPos p,
                                 int x, int y, int z, int minY, @Nullable Tinter tinter, int topColor) {
        // columnTop is the block just beneath the top. When it lies at or below minY there is no
        // wall to show, so the top colour is reused.
        int columnTop = y - 1;
        if (columnTop <= minY) return topColor;
        BlockState topBlock = c.m_8055_(p.m_122178_(x, y, z));
        // Water sides are the top colour at 80% brightness, with full alpha put back.
        if (topBlock.m_60819_().m_205070_(FluidTags.f_13131_)) return 0xFF_000000 | scale(topColor & 0xFFFFFF, 0.80f);
        if (topBlock.m_204336_(BlockTags.f_13035_)) return topColor;

        BlockState below = c.m_8055_(p.m_122178_(x, columnTop, z));
        if (below.m_60795_() || !below.m_60819_().m_76178_()) return topColor; // 空气或流体
        if (below.m_60713_(Blocks.f_50440_)) return DIRT;

        int belowColor = blockColor(c, p, below, x, y - 1, z, minY, tinter);
        // A block below with no map colour yields alpha 0, and the top colour replaces it.
        return belowColor >>> 24 == 0 ? topColor : belowColor;
    }

    /** 将 RGB 各通道乘以 {@code f}（上限 255），结果不含 alpha。 */
    public static int scale(int rgb, float f) {
        // Each channel is truncated toward zero and capped at 255, and any alpha in rgb is
        // dropped; for example 0x804020 at 1.05 gives 0x864321.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    /** 仅凭顶色猜测侧面颜色：偏绿为泥土色，偏蓝压暗到 0.80，其余压暗到 0.82。 */
    public static int guessSide(int top) {
        int r = (top >> 16) & 0xFF;
        int g = (top >> 8) & 0xFF;
        int b = top & 0xFF;
        // Top 0x5A8C3C (90,140,60) has green above both other channels by more than 8, so it gets
        // DIRT. Top 0x3050C0 fails that test, but its blue beats red by more than 20 and also
        // beats green, so it is scaled by 0.80.
        if (g > r + 8 && g > b + 8) return DIRT;
        if (b > r + 20 && b > g) return 0xFF_000000 | scale(top, 0.80f);
        return 0xFF_000000 | scale(top, 0.82f);
    }

    /** 返回方块在给定位置的着色，-1 表示无着色。 */
    public interface Tinter { int tint(LevelChunk c, BlockState s, BlockPos p); }

}
