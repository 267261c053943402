package com.evsania.detailedmap.client.diorama;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Bakes one tile's 512x512 image by ray-marching the block grid for each pixel sample,
 * lit by ambient occlusion, sky visibility and a traced sun with jittered shadows.
 * 4x supersampled unless a fast or quick bake is asked for.
 */
public final class TileBaker {
    /** Four rotated-grid sub-pixel sample positions. */
    private static final double[][] SAMPLES = {{0.375, 0.125}, {0.875, 0.375}, {0.125, 0.625}, {0.625, 0.875}};

    /** Single centred sample for fast and quick bakes. */
    private static final double[][] FAST_SAMPLES = {{0.5, 0.5}};

    /**
     * This flag is shared by all bakers: while it is set, every bake takes one sample per pixel.
     */
    private static volatile boolean fast;

    /** When set, plain land tiles are baked by {@link HeightfieldBaker} instead. */
    private static volatile boolean heightfield;

    /** Horizontal direction toward the sun. */
    private static final double SUN_AZIMUTH_X = -0.878;
    private static final double SUN_AZIMUTH_Z = 0.479;
    /** Small per-sample offsets of the sun direction, softening shadow edges. */
    private static final double[][] SUN_JITTER = {{0.03, 0, -0.02}, {-0.02, 0, 0.03}, {0.02, 0, 0.02}, {-0.03, 0, -0.03}};

    /** Sky-visibility rays: two rings of six at 25° and 55° elevation plus one straight
     *  up, each weighted by the sine of its elevation. */
    private static final double[][] SKY_RAYS;
    private static final double[] SKY_WEIGHTS;

    static {
        int ring = 6;
        SKY_RAYS = new double[ring * 2 + 1][];
        SKY_WEIGHTS = new double[ring * 2 + 1];
        double[] elevations = {Math.toRadians(25), Math.toRadians(55)};
        for (int r = 0; r < 2; r++) {
            for (int i = 0; i < ring; i++) {
                // The second ring is turned by half a step, 30°, so its rays fall between those of
                // the first.
                double azimuth = (i + r * 0.5) * 2 * Math.PI / ring;
                double e = elevations[r];
                SKY_RAYS[r * ring + i] = new double[]{
                        Math.cos(e) * Math.cos(azimuth), Math.sin(e), Math.cos(e) * Math.sin(azimuth)};
                SKY_WEIGHTS[r * ring + i] = Math.sin(e);
            }
        }
        SKY_RAYS[ring * 2] = new double[]{0, 1, 0};
        // The zenith ray outweighs any ring ray. All weights together come to about 2.54 + 4.91 +
        // 1.5 = 8.95.
        SKY_WEIGHTS[ring * 2] = 1.5;
    }

    /** Maximum blocks a sky ray travels before it counts as open. */
    public static final int SKY_REACH = 12;

    private static final float[] AO_LEVELS = {0.60f, 0.74f, 0.87f, 1.00f};

    /**
     * How many blocks nearer the camera a neighbour must be for a pixel to get
     * outlined.
     */
    private static final float OUTLINE_DEPTH = 1.5f;

    /** How many blocks below its layer a cave tile's rays descend. */
    public static final int CAVE_DEPTH = 48;

    private static final int SHADOW_STEPS = 96;
    /**
     * At 40, the reaches below come to X = ceil(40·0.906·0.878) + 1 = 33, Z = ceil(40·0.906·0.479)
     * + 1 = 19 and Y = ceil(40·0.866) + 1 = 36, using the fixed 25° and 60° angles written there.
     */
    public static final double SHADOW_DISTANCE = 40;
    /**
     * Largest block delta a sun ray can travel within SHADOW_DISTANCE, per axis,
     * derived from the sun direction.
     */
    public static final int SHADOW_REACH_X =
            (int) Math.ceil(SHADOW_DISTANCE * Math.cos(Math.toRadians(25.0)) * -SUN_AZIMUTH_X) + 1;
    public static final int SHADOW_REACH_Z =
            (int) Math.ceil(SHADOW_DISTANCE * Math.cos(Math.toRadians(25.0)) * SUN_AZIMUTH_Z) + 1;
    public static final int SHADOW_REACH_Y =
            (int) Math.ceil(SHADOW_DISTANCE * Math.sin(Math.toRadians(60.0))) + 1;

    /** Alpha cap for pixels whose surface came from synthetic chunk data. */
    public static final int SYNTHETIC_ALPHA = 250;

    /** Alpha cap for pixels whose ray crossed unknown voxels before reaching its hit.
     *  Kept above SYNTHETIC_ALPHA, since {@link #merge} ranks saved pixels by alpha. */
    public static final int ESTIMATED_ALPHA = 252;

    private static final float[] SRGB_TO_LINEAR = new float[256];
    private static final int LINEAR_TO_SRGB_STEPS = 4096;
    private static final int[] LINEAR_TO_SRGB = new int[LINEAR_TO_SRGB_STEPS];

    static {
        for (int i = 0; i < 256; i++) {
            double v = i / 255.0;
            SRGB_TO_LINEAR[i] = (float) (v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
        }
        for (int i = 0; i < LINEAR_TO_SRGB_STEPS; i++) {
            // Linear values are quantised to 4096 steps for encoding.
            double v = i / (double) (LINEAR_TO_SRGB_STEPS - 1);
            double s = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
            LINEAR_TO_SRGB[i] = (int) Math.round(Math.max(0, Math.min(1, s)) * 255);
        }
    }

    private final TileKey key;
    private final BlockLooks looks;
    private final VoxelReader reader;
    private final boolean cave;
    private final boolean roofless;
    /** Caves and roof-limited tiles are shaded from the stored block and sky light
     *  instead of the traced sun. */
    private final boolean lit;
    /** Local terrain top over the area this tile's rays cover. */
    private final int topY;
    /** Ceiling for shadow and sky rays: nothing above it can occlude. */
    private final int rayTop;
    private final ChunkSource source;
    private final DioramaStyle style;

    private final double sin;
    private final double cos;
    private final double sunX;
    private final double sunY;
    private final double sunZ;

    private final Long2FloatOpenHashMap skyAtCorner = new Long2FloatOpenHashMap();
    /** Memoised {@link #knownAhead} results per chunk: 1 known, -1 unknown. */
    private final Long2ByteOpenHashMap aheadCache = new Long2ByteOpenHashMap();
    private final int northReach;

    // scratch state, valid after trace() returns
    private float outR;
    private float outG;
    private float outB;
    private float outDepth;
    private boolean hitSynthetic;
    private boolean hitEstimated;
    private final int startY;
    private final int limitY;
    private final double depthOrigin;

    /** Single-sample bake for this instance. */
    private boolean quick;

    private float albedoR;
    private float albedoG;
    private float albedoB;

    public static boolean fast() {
        return fast;
    }

    public static void setFast(boolean value) {
        fast = value;
    }

    public static boolean heightfield() {
        return heightfield;
    }

    public static void setHeightfield(boolean value) {
        heightfield = value;
    }

    /**
     * @param blocks which 32x32-pixel blocks to bake, or null for the whole tile.
     * @param saved  previously baked pixels; any whose alpha beats the new bake are
     *               kept. Null for a fresh bake.
     */
    public static TileImage bake(TileKey key, ChunkSource source, BlockLooks looks,
                                 @Nullable BitSet blocks, @Nullable int[] saved) {
        return bake(key, source, looks, blocks, saved, false);
    }

    /** {@link #bake} of the whole tile with a single sample per pixel. */
    public static TileImage bakeQuick(TileKey key, ChunkSource source, BlockLooks looks, @Nullable int[] saved) {
        return bake(key, source, looks, null, saved, true);
    }

    public static TileImage bake(TileKey key, ChunkSource source, BlockLooks looks,
                                 @Nullable BitSet blocks, @Nullable int[] saved, boolean quick) {
        // Heightfield baking covers only non-cave tiles whose source reports no roof.
        if (heightfield && !key.isCave() && source.roof() == Integer.MIN_VALUE)
            return HeightfieldBaker.bake(key, source, looks, blocks, saved);
        // Each call builds a fresh baker, so its scratch fields and caches are never shared
        // between calls; the caches do span all blocks of one call.
        TileBaker baker = new TileBaker(key, source, looks);
        baker.quick = quick;

        if (blocks == null) {
            int[] base = new int[512 * 512];
            baker.bakePixels(0, 0, 512, 512, base);
            merge(base, saved, 0, 0, 512);
            return TileImage.full(key, Mipmaps.build(base, 512));
        }
        int perRow = 512 / 32;
        List<TileImage.Patch> out = new ArrayList<>();
        // Bit i is block (i % 16, i / 16) of the 16x16 grid; i = 37 bakes pixels x 160-191, y
        // 64-95.
        for (int i = blocks.nextSetBit(0); i >= 0; i = blocks.nextSetBit(i + 1)) {
            int bx = i % perRow, by = i / perRow;
            int[] base = new int[32 * 32];
            baker.bakePixels(bx * 32, by * 32,
                    32, 32, base);
            merge(base, saved, bx * 32, by * 32, 32);
            out.add(new TileImage.Patch(bx, by, Mipmaps.build(base, 32)));
        }
        return TileImage.partial(key, out);
    }

    /** Wraps already baked pixels as a full tile image. */
    public static TileImage image(TileKey key, int[] pixels) {
        return TileImage.full(key, Mipmaps.build(pixels, 512));
    }

    /**
     * pixels is an edge×edge patch, but saved is always read as a full 512-wide tile at (px0,
     * py0), so it must hold 512*512 values. Ties keep the new bake.
     */
    static void merge(int[] pixels, @Nullable int[] saved, int px0, int py0, int edge) {
        if (saved == null) return;
        int stride = 512;
        // A saved pixel wins wherever its alpha beats the newly baked one.
        for (int y = 0; y < edge; y++) {
            for (int x = 0; x < edge; x++) {
                int sa = saved[(py0 + y) * stride + px0 + x];
                int i = y * edge + x;
                if ((sa >>> 24) > (pixels[i] >>> 24)) pixels[i] = sa;
            }
        }
    }

    private TileBaker(TileKey key, ChunkSource source, BlockLooks looks) {
        this.key = key;
        this.looks = looks;
        this.cave = key.isCave();
        this.reader = new VoxelReader(source, looks, !cave);
        // Integer.MIN_VALUE means the source has no roof.
        this.roofless = !cave && source.roof() != Integer.MIN_VALUE;
        this.lit = cave || roofless;
        this.source = source;
        this.style = DioramaStyle.get();

        double elevation = Math.toRadians(style.sunElevation());
        this.sunX = Math.cos(elevation) * SUN_AZIMUTH_X;
        this.sunY = Math.sin(elevation);
        this.sunZ = Math.cos(elevation) * SUN_AZIMUTH_Z;

        this.sin = Projection.sin(source.topDown());
        this.cos = Projection.cos(source.topDown());
        this.topY = localTop(key, source, 0);
        // Sky rays can reach further north, so their ceiling covers that too.
        this.rayTop = localTop(key, source, 12);
        // Caves start at their layer, roof-limited tiles at the roof, others at the local top,
        // each capped at maxY.
        this.startY = cave ? Math.min(key.layer(), source.maxY())
                : roofless ? Math.min(source.roof(), source.maxY())
                : topY;
        // Depth is measured relative to the ray start at the tile's minV.
        double originZ = (key.minV() + startY * cos) / sin;
        // Along a ray the depth expression equals t plus a constant when sin² + cos² = 1, so
        // outDepth works out to t - (v - minV)·cos/sin, one axis shared by every pixel of the
        // tile.
        this.depthOrigin = -(sin * startY + cos * originZ);
        // Cave tiles only look CAVE_DEPTH blocks below their start.
        this.limitY = cave ? Math.max(source.minY(), startY - CAVE_DEPTH) : source.minY();
        // The ray's z can shift (startY - limitY)·cos/sin blocks across the band; that is
        // converted to chunks, plus one. With 48 blocks and cos/sin = 1 this gives 3 + 1 = 4.
        this.northReach = (int) Math.ceil(Math.max(0, startY - limitY) * cos / sin / 16) + 1;
    }

    /**
     * Highest chunk top, plus one, over the chunks this tile's rays and shadows can
     * reach, capped at the source's top. {@code moreNorth} extends the area north by
     * that many blocks.
     */
    static int localTop(TileKey key, ChunkSource source, int moreNorth) {
        int globalTop = Math.min(source.maxY(), source.topY());
        double minU = key.minU();
        double minV = key.minV();
        int x0 = Math.floorDiv((int) Math.floor(minU) - 1, 16);
        int x1 = Math.floorDiv((int) Math.ceil(minU + 128) + SHADOW_REACH_X + 1, 16);
        int z0 = Math.floorDiv((int) Math.floor(Projection.zAt(source.topDown(), minV, source.minY())) - 1 - moreNorth, 16);
        int z1 = Math.floorDiv((int) Math.ceil(Projection.zAt(source.topDown(), minV + 128, globalTop))
                + SHADOW_REACH_Z + 1, 16);
        int top = Integer.MIN_VALUE;
        boolean synth = !key.isCave();
        // x runs two chunks further west than x0, and z one chunk further than z1.
        for (int cx = x0 - 2; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1 + 1; cz++) {
                ChunkSnapshot chunk = source.chunk(cx, cz, synth);
                if (chunk != null && chunk.maxY != Integer.MIN_VALUE)
                    top = Math.max(top, chunk.maxY + 1);
            }
        }
        // Absent chunks and those reporting maxY as MIN_VALUE add nothing; if none qualifies, the
        // source's global top is used.
        return top == Integer.MIN_VALUE ? globalTop : Math.min(globalTop, top);
    }

    /**
     * Bakes the requested pixel rectangle into {@code out} (row-major, width*height).
     *
     * <p>With an {@link DioramaStyle#outline() outline}, a one-pixel border is baked as
     * well, so pixels on the edge can compare depth with their neighbours across it.
     */
    private void bakePixels(int px0, int py0, int width, int height, int[] out) {
        if (startY <= limitY) {
            return; // nothing to trace: leave the tile transparent
        }
        int border = style.outline() > 0 ? 1 : 0;
        int bw = width + 2 * border;
        int bh = height + 2 * border;
        // Without outlines, samples are written straight into out; pixels with no hit keep
        // whatever out held, which is zero for a fresh array.
        int[] buffer = border == 0 ? out : new int[bw * bh];
        float[] depth = border == 0 ? null : new float[bw * bh];
        double minU = key.minU();
        double minV = key.minV();
        // Four pixels per block, so 512 pixels cover the 128 units that localTop spans from minU
        // and minV.
        double unitsPerPixel = 0.25;
        double[][] samples = fast || quick ? FAST_SAMPLES : SAMPLES;

        for (int py = 0; py < bh; py++) {
            for (int px = 0; px < bw; px++) {
                float r = 0.0f;
                float g = 0.0f;
                float b = 0.0f;
                float d = 0.0f;
                int known = 0;
                boolean synth = false;
                boolean estimated = false;
                for (int s = 0; s < samples.length; s++) {
                    double u = minU + (px0 + px - border + samples[s][0]) * unitsPerPixel;
                    double v = minV + (py0 + py - border + samples[s][1]) * unitsPerPixel;
                    if (trace(u, v, s)) {
                        r += outR;
                        g += outG;
                        b += outB;
                        d += outDepth;
                        known++;
                        synth |= hitSynthetic;
                        estimated |= hitEstimated;
                    }
                }
                if (known > 0) {
                    // With four samples, three hits give 3*255/4 = 191 and all four give 255; the
                    // caps then lower full coverage to 252 or 250, so a saved 255 pixel survives
                    // merge over either.
                    int alpha = known * 255 / samples.length;
                    // The synthetic cap is applied last, so it wins over the estimated one.
                    if (estimated) alpha = Math.min(alpha, ESTIMATED_ALPHA);
                    if (synth) alpha = Math.min(alpha, SYNTHETIC_ALPHA);
                    buffer[py * bw + px] = abgr(r / known, g / known, b / known, alpha);
                }
                if (depth != null)
                    depth[py * bw + px] = known > 0 ? d / known : Float.NaN;
            }
        }
        if (border == 0) return;

        // Outlined pixels keep this fraction of their colour.
        float keep = 1.0f - style.outline();
        // Only the inner rectangle is written; the border ring exists just for the depth
        // comparisons.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = (y + 1) * bw + x + 1;
                int ink = buffer[at];
                float here = depth[at];
                if (ink != 0 && (nearer(depth[at - 1], here) || nearer(depth[at + 1], here)
                        || nearer(depth[at - bw], here) || nearer(depth[at + bw], here)))
                    ink = darken(ink, keep);
                out[y * width + x] = ink;
            }
        }
    }

    /** True when the neighbour's surface is more than OUTLINE_DEPTH nearer the camera. */
    private static boolean nearer(float neighbour, float here) {
        return here - neighbour > OUTLINE_DEPTH;
    }

    private static int darken(int abgr, float keep) {
        int r = Math.round((abgr & 0xff) * keep);
        int g = Math.round((abgr >> 8 & 0xff) * keep);
        int b = Math.round((abgr >> 16 & 0xff) * keep);
        // The alpha byte passes through unchanged.
        return abgr & 0xff000000 | b << 16 | g << 8 | r;
    }

    /**
     * Marches one sample ray from the tile's start height down through the block grid;
     * fills the scratch outputs. Water and glass are passed through and mixed into the
     * surface behind them. Returns false when the sample shows nothing.
     */
    private boolean trace(double u, double v, int sample) {
        double sin = this.sin;
        double cos = this.cos;
        int ix = (int) Math.floor(u);
        double fu = u - ix;
        // rz0 is the ray's z at height startY; each unit of t lowers y by sin and z by cos.
        double rz0 = (v + startY * cos) / sin;
        int y = startY - 1;
        int iz = (int) Math.floor(rz0);
        // The ray starts at the top face of cell startY - 1, so the first y crossing is one block
        // down, 1/sin away.
        double tMaxY = (startY - y) / sin;
        double tMaxZ = (rz0 - iz) / cos;
        double tDeltaY = 1.0 / sin;
        double tDeltaZ = 1.0 / cos;
        double t = 0.0;
        // True when the current cell was entered through its top face; the first cell counts as
        // entered from above. A tie in the step below goes to z and marks a side entry.
        boolean enteredTop = true;
        // Lit tiles first skip the solid rock above the open space they look into.
        boolean skippingRock = lit;
        hitSynthetic = false;
        hitEstimated = false;

        // Glass the ray passes through tints and dims whatever lies behind it.
        float residual = 1.0f;
        float accR = 0.0f;
        float accG = 0.0f;
        float accB = 0.0f;
        int water = -1;
        double waterT = 0.0;
        int waterBlockY = 0;
        int waterBlockZ = 0;
        // Unknown cells are walked through only if a known chunk lies further north.
        boolean passedUnknown = false;
        boolean fromUnknown = false;
        while (y >= limitY) {
            // Solid cells (1) are skipped and an unknown cell (-1) drops the sample. Once a
            // non-solid cell is met, the skipping ends for good.
            if (skippingRock) {
                int curSolid = reader.solid(ix, y, iz);
                if (curSolid == -1) return false;
                if (curSolid == 1) {
                    if (tMaxY < tMaxZ) {
                        y--;
                        t = tMaxY;
                        tMaxY += tDeltaY;
                        enteredTop = true;
                    } else {
                        iz--;
                        t = tMaxZ;
                        tMaxZ += tDeltaZ;
                        enteredTop = false;
                    }
                    continue;
                }
                skippingRock = false;
            }
            int state = reader.state(ix, y, iz);
            byte k;
            if (state == -1) {
                // Lit tiles never walk through unknown cells.
                if (lit) return false;
                // Checked once per run of unknown cells.
                if (!fromUnknown && !knownAhead(ix >> 4, iz >> 4)) return false;
                passedUnknown = true;
                fromUnknown = true;
                k = BlockLooks.AIR;
            } else {
                // States beyond the kind table count as SOLID. AIR and unknown cells fall to the
                // default branch and are passed through.
                k = state < looks.kind.length ? looks.kind[state] : BlockLooks.SOLID;
                // Leaving unknown cells through a side face onto something visible gives up.
                if (fromUnknown && !enteredTop && k != BlockLooks.AIR) return false;
                fromUnknown = false;
            }

            switch (k) {
                // SOLID and LAVA end the ray. hitEstimated records whether any unknown cell was
                // walked earlier.
                case BlockLooks.SOLID, BlockLooks.LAVA -> {
                    hitSynthetic = reader.lastSynthetic();
                    hitEstimated = passedUnknown;
                    double hy = startY - t * sin;
                    double hz = rz0 - t * cos;
                    outDepth = (float) (-(sin * hy + cos * hz) - depthOrigin);
                    shade(state, ix, y, iz, fu, hy, hz, enteredTop, sample);
                    if (residual < 1.0f) {
                        // The glass is lit by the brightness of the surface behind it.
                        float glassLight = luminance(outR, outG, outB)
                                / Math.max(0.05f, luminance(albedoR, albedoG, albedoB));
                        // Dividing by the albedo's luminance turns the shaded colour back into a
                        // light level; the 0.05 floor keeps dark albedos from inflating it.
                        outR = outR * residual + accR * glassLight;
                        outG = outG * residual + accG * glassLight;
                        outB = outB * residual + accB * glassLight;
                    }
                    // Water is mixed last, over the colour already adjusted for glass.
                    if (water >= 0)
                        mixWater(water, ix, waterBlockY, waterBlockZ, u, rz0, waterT, t, sample);
                    return true;
                }
                case BlockLooks.WATER -> {
                    // Only the first water cell is recorded; later water cells just continue the
                    // walk.
                    if (water < 0) {
                        water = state;
                        waterT = t;
                        waterBlockY = y;
                        waterBlockZ = iz;
                    }
                }
                case BlockLooks.GLASS, BlockLooks.PLANT -> {
                    // Each layer takes its share of what is still visible: two GLASS layers leave
                    // a residual of 0.75 · 0.75 = 0.5625.
                    float opacity = k == BlockLooks.PLANT ? 0.40f : 0.25f;
                    albedo(state, ix, iz, true);
                    accR += residual * opacity * albedoR;
                    accG += residual * opacity * albedoG;
                    accB += residual * opacity * albedoB;
                    residual *= 1.0f - opacity;
                }
                default -> { }
            }

            if (tMaxY < tMaxZ) {
                y--;
                t = tMaxY;
                tMaxY += tDeltaY;
                enteredTop = true;
            } else {
                iz--;
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                enteredTop = false;
            }
        }
        // This check comes before the fallbacks: a sample that walked unknown cells and hit
        // nothing is dropped.
        if (passedUnknown) return false; // unknown all the way down: leave transparent
        outDepth = (float) (-(sin * (startY - t * sin) + cos * (rz0 - t * cos)) - depthOrigin);
        if (skippingRock) {
            // Still inside rock when the band ran out: near black.
            outR = 0.0065f;
            outG = 0.0068f;
            outB = 0.0085f;
        } else if (water >= 0) {
            // Water with nothing beneath: shade it as a deep column.
            outR = 0.0f;
            outG = 0.0f;
            outB = 0.0f;
            // Treats the column as 64 blocks deep from where the ray entered the water.
            mixWater(water, ix, waterBlockY, waterBlockZ, u, rz0, waterT, waterT + 64, sample);
        } else {
            // Nothing hit: a faint dark blue floor.
            outR = 0.0100f;
            outG = 0.0100f;
            outB = 0.0150f;
        }
        return true;
    }

    /** Whether any chunk within northReach north of this one is present; memoised. */
    private boolean knownAhead(int cx, int cz) {
        long key = ChunkSnapshot.key(cx, cz);
        // The map returns 0 for absent keys, so 0 means not yet looked up; that is why results are
        // stored as 1 and -1.
        byte cached = aheadCache.get(key);
        if (cached != 0) return cached > 0;
        boolean any = false;
        boolean synth = !cave;
        // Scans from one chunk north up to northReach chunks; the first present chunk ends the
        // scan.
        for (int a = cz - 1; a >= cz - northReach && !any; a--)
            any = source.chunk(cx, a, synth) != null;
        aheadCache.put(key, any ? (byte) 1 : (byte) -1);
        return any;
    }

    /**
     * Linear colour of a surface face: the base colour blended with its tinted variant
     * by the face's tint weight. Result lands in albedoR/G/B.
     */
    private void albedo(int state, int ix, int iz, boolean topFace) {
        BlockLooks l = looks;
        int rgb = topFace ? l.top[state] : l.side[state];
        int tintRgb = topFace ? l.topTinted[state] : l.sideTinted[state];
        float w = topFace ? l.topTintWeight[state] : l.sideTintWeight[state];
        int tint = w > 0.0f || l.tint[state] != 0
                ? tint(state, ix, iz)
                : 0xffffff; // untinted
        // With w = 0 the result is the base colour alone, whatever the tint.
        float bw = 1.0f - w;
        albedoR = SRGB_TO_LINEAR[rgb >> 16 & 0xff] * bw
                + SRGB_TO_LINEAR[tintRgb >> 16 & 0xff] * SRGB_TO_LINEAR[tint >> 16 & 0xff] * w;
        albedoG = SRGB_TO_LINEAR[rgb >> 8 & 0xff] * bw
                + SRGB_TO_LINEAR[tintRgb >> 8 & 0xff] * SRGB_TO_LINEAR[tint >> 8 & 0xff] * w;
        albedoB = SRGB_TO_LINEAR[rgb & 0xff] * bw
                + SRGB_TO_LINEAR[tintRgb & 0xff] * SRGB_TO_LINEAR[tint & 0xff] * w;
    }

    /** Biome-tint RGB for a state at a column; white where it doesn't apply. */
    private int tint(int state, int ix, int iz) {
        byte kind = looks.tint[state];
        if (kind == BlockLooks.TINT_NONE) {
            int c = looks.constantTint[state];
            return c < 0 ? 0xffffff : c;
        }
        ChunkSnapshot c = reader.snapshot(ix, iz);
        // Absent or synthetic chunks give white, which leaves the tinted variant uncoloured.
        if (c == null || c.synthetic) return 0xffffff;
        // Column index z*16 + x within the chunk; masking maps ix = -1 to 15.
        int o = (iz & 15) << 4 | ix & 15;
        return switch (kind) {
            case BlockLooks.TINT_GRASS -> c.grass[o];
            case BlockLooks.TINT_FOLIAGE -> c.foliage[o];
            case BlockLooks.TINT_WATER -> c.water[o];
            default -> 0xffffff;
        };
    }

    private void shade(int state, int ix, int y, int iz, double fu, double hy, double hz, boolean topFace,
                       int sample) {
        albedo(state, ix, iz, topFace);

        float variation = style.blockVariation();
        if (variation > 0f) {
            // blockNoise depends only on block position, so every sample and every rebake of a
            // block gets the same nudge. A variation of 0.1 gives a factor in [0.9, 1.1].
            float nudge = 1f + variation * blockNoise(ix, y, iz);
            albedoR *= nudge;
            albedoG *= nudge;
            albedoB *= nudge;
        }

        // The cell in front of the hit face, where its light is read.
        int ty = topFace ? y + 1 : y;
        int tz = topFace ? iz : iz + 1;
        // AO is read in the cell in front of the face: the one above for top faces, the one south
        // for side faces.
        float ao = topFace
                ? ambientOcclusionTop(ix, y + 1, iz, fu, hz - iz)
                : ambientOcclusionSouth(ix, y, iz + 1, fu, hy - y);
        float emission = looks.emission[state] / 15f;

        // LAVA surfaces get a stronger, green-weighted per-block mottling.
        if (looks.kind[state] == BlockLooks.LAVA) {
            // The factor lies in [0.7, 1.3]; green gets its square, [0.49, 1.69].
            float caustic = 1f + 0.3f * blockNoise(ix, y, iz);
            albedoR *= caustic;
            albedoG *= caustic * caustic;
            albedoB *= caustic;
        }

        // Lit tiles use the stored block and sky light; sky light weighs 0.8.
        float lr;
        float lg;
        float lb;
        if (lit) {
            int sky = reader.skyLight(ix, ty, tz);
            float block = reader.blockLight(ix, ty, tz) / 15f;
            float skyLight = sky / 15f * 0.80f;
            // Block light is warm, sky light cool.
            float warm = (float) Math.pow(block, 1.5);
            float cool = (float) Math.pow(skyLight, 1.5);
            float base = 0.42f;
            // Full block light with no sky light gives lr = 0.386 + 0.9 ≈ 1.29 before AO, so
            // values may exceed 1; abgr clips them.
            lr = (base * 0.92f + warm * 0.90f + cool * 0.60f) * ao;
            lg = (base * 0.96f + warm * 0.75f + cool * 0.65f) * ao;
            lb = (base * 1.08f + warm * 0.50f + cool * 0.75f) * ao;
            if (cave) {
                // Fade with depth so deeper floors read darker.
                float depth = (float) (startY - hy);
                // At 30 blocks down the fade reaches its floor: it never goes below 0.5.
                float fade = 1f - Math.min(0.50f, depth / 60f);
                lr *= fade;
                lg *= fade;
                lb *= fade;
            }
        } else {
            double[] jitter = SUN_JITTER[sample];
            double sunX = this.sunX + jitter[0];
            double sunY = this.sunY + jitter[1];
            double sunZ = this.sunZ + jitter[2];
            // Top faces take the full sun; south faces are scaled against them.
            double ndotl = topFace ? 1 : Math.max(0, sunZ) / sunY;
            float direct = 0f;
            if (ndotl > 0) {
                double ox = ix + fu;
                double oy = topFace ? y + 1 + 1e-4 : hy;
                double oz = topFace ? hz : iz + 1 + 1e-4;
                direct = inShadow(ox, oy, oz, sunX, sunY, sunZ) ? 0f : (float) (style.sunStrength() * ndotl);
            }
            float ambient = style.ambient() * ao;
            float sky = style.skyOcclusion();
            if (sky > 0) {
                float open = topFace ? skyTop(ix, y + 1, iz, fu, hz - iz)
                        : skySouth(ix, y, iz + 1, fu, hy - y);
                // With full sky occlusion, a fully covered point keeps 15% of its ambient light;
                // at 0.5 it keeps 57.5%.
                ambient *= 1f - sky * (1f - (0.15f + 0.85f * open));
            }
            float[] skyTint = style.shadowTint();
            float[] sun = style.sunTint();
            lr = ambient * skyTint[0] + direct * sun[0];
            lg = ambient * skyTint[1] + direct * sun[1];
            lb = ambient * skyTint[2] + direct * sun[2];
            float hs = style.heightShade();
            if (hs != 0f) {
                // Scale by height relative to y 64, clamped to one range of 64 blocks.
                float rel = (float) Math.max(-1, Math.min(1, (hy - 64) / 64));
                float f = 1f + hs * rel;
                lr *= f;
                lg *= f;
                lb *= f;
            }
        }
        if (emission > 0f) {
            // Emissive blocks keep a minimum brightness.
            float e = 0.35f + emission * 0.85f;
            lr = Math.max(lr, e);
            lg = Math.max(lg, e);
            lb = Math.max(lb, e);
        }
        // Applied after the emission floor, so emissive side faces end at 82% of it.
        if (!topFace) {
            lr *= 0.82f;
            lg *= 0.82f;
            lb *= 0.82f;
        }

        outR = albedoR * lr;
        outG = albedoG * lg;
        outB = albedoB * lb;
    }

    /**
     * Blends the water column the ray passed through over the colour already in the
     * scratch outputs, by the distance walked under the surface.
     */
    private void mixWater(int waterState, int ix, int waterBlockY, int iz, double u, double rz0, double tEntry, double tHit,
                          int sample) {
        albedo(waterState, ix, iz, true);
        float wr = albedoR;
        float wg = albedoG;
        float wb = albedoB;
        float light;
        if (lit) {
            int bl = reader.blockLight(ix, waterBlockY + 1, iz);
            int sl = reader.skyLight(ix, waterBlockY + 1, iz);
            light = 0.42f + (float) Math.pow(Math.max(bl, sl * 0.8f) / 15f, 1.5) * 0.80f;
        } else {
            double sunY = this.sunY + SUN_JITTER[sample][1];
            double wy = startY - tEntry * sin + 1e-4;
            double wz = rz0 - tEntry * cos;
            boolean shadow = inShadow(u, wy, wz, sunX, sunY, sunZ);
            float ambient = style.ambient();
            float sky = style.skyOcclusion();
            if (sky > 0) {
                float open = skyTop(ix, waterBlockY + 1, iz, u - ix, wz - iz);
                ambient *= 1f - sky * (1f - (0.15f + 0.85f * open));
            }
            light = ambient + (shadow ? 0f : style.sunStrength());
            float hs = style.heightShade();
            if (hs != 0f)
                light *= 1f + hs * (float) Math.max(-1, Math.min(1, (waterBlockY + 1 - 64) / 64.0));
        }
        // Depth is ray distance under the surface, not vertical depth.
        double depth = Math.max(0, tHit - tEntry);
        if (style.clearWater()) {
            // Per-channel absorption: the water colour's strongest channel passes
            // furthest, the others fade toward the deep water colour sooner.
            float peak = Math.max(0.001f, Math.max(wr, Math.max(wg, wb)));
            // At depth 5 the peak channel keeps exp(-0.2) ≈ 0.82, while a channel at zero keeps
            // exp(-2.45) ≈ 0.09.
            float tr = (float) Math.exp(-depth * 0.45 * (1 - wr / peak) - depth * 0.04);
            float tg = (float) Math.exp(-depth * 0.45 * (1 - wg / peak) - depth * 0.04);
            float tb = (float) Math.exp(-depth * 0.45 * (1 - wb / peak) - depth * 0.04);
            float deepR = wr * 0.55f * light;
            float deepG = wg * 0.55f * light;
            float deepB = wb * 0.55f * light;
            float sheen = 0.05f * light; // surface sheen, slightly bluish
            outR = outR * tr + deepR * (1 - tr) + sheen;
            outG = outG * tg + deepG * (1 - tg) + sheen;
            outB = outB * tb + deepB * (1 - tb) + sheen * 1.2f;
            return;
        }
        // Opaque-ish water: opacity grows with depth, clamped to [0.5, 0.94].
        float a = (float) Math.max(0.50, Math.min(0.94, 1.0 - Math.exp(-0.20 * depth)));
        outR = outR * (1 - a) + wr * light * a;
        outG = outG * (1 - a) + wg * light * a;
        outB = outB * (1 - a) + wb * light * a;
    }

    /** Whether the sun ray from (ox, oy, oz) along (dx, dy, dz) is blocked within SHADOW_DISTANCE. */
    private boolean inShadow(double ox, double oy, double oz, double dx, double dy, double dz) {
        return blocked(ox, oy, oz, dx, dy, dz, SHADOW_DISTANCE, SHADOW_STEPS);
    }

    /** Sky visibility on a top face, interpolated from its corners. */
    private float skyTop(int ix, int y, int iz, double fu, double fv) {
        return bilinear(skyAt(ix, y, iz), skyAt(ix + 1, y, iz), skyAt(ix, y, iz + 1), skyAt(ix + 1, y, iz + 1), fu, fv);
    }

    /** Sky visibility on a south face, interpolated from its corners. */
    private float skySouth(int ix, int y, int iz, double fu, double dh) {
        // dh is the height from the face bottom, so 1 - dh puts the upper corners at fdepth 0.
        return bilinear(skyAt(ix, y + 1, iz), skyAt(ix + 1, y + 1, iz), skyAt(ix, y, iz), skyAt(ix + 1, y, iz), fu, 1 - dh);
    }

    /** Weighted fraction of the sky rays from a lattice corner that stay open, memoised. */
    private float skyAt(int x, int y, int z) {
        // 26 bits each for x and z, 12 for y.
        long key = (long) (x & 0x3FFFFFF) << 38 | (long) (z & 0x3FFFFFF) << 12 | (y + 2048) & 0xFFF;
        // -1 marks a miss, since stored fractions are never negative.
        float cached = skyAtCorner.getOrDefault(key, -1f);
        if (cached >= 0) return cached;
        double open = 0;
        double total = 0;
        for (int i = 0; i < SKY_RAYS.length; i++) {
            double[] d = SKY_RAYS[i];
            // Nudging the origin 1e-3 along the ray starts it inside the cell the ray first
            // enters, not whichever cell floor() picks for an exact lattice corner. Steps are
            // capped at three per block of reach, 36 here.
            if (!blocked(x + d[0] * 1e-3, y + d[1] * 1e-3, z + d[2] * 1e-3, d[0], d[1], d[2], SKY_REACH, SKY_REACH * 3))
                open += SKY_WEIGHTS[i];
            total += SKY_WEIGHTS[i];
        }
        float sky = (float) (open / total);
        skyAtCorner.put(key, sky);
        return sky;
    }

    /** Voxel-space DDA: true when a known solid is met within distance and steps. Unknown
     * cells and anything at or above the occluder top count as open. */
    private boolean blocked(double ox, double oy, double oz, double dx, double dy, double dz, double distance,
                            int steps) {
        int ix = (int) Math.floor(ox);
        int iy = (int) Math.floor(oy);
        int iz = (int) Math.floor(oz);
        // The starting cell itself may already be solid.
        if (iy < rayTop && occludes(ix, iy, iz)) return true;
        // Rays going up stop at the highest solid over the chunks they can cross.
        int top = rayTop;
        if (dy > 0) {
            double ex = ox + dx * distance;
            double ez = oz + dz * distance;
            // The chunk box spans the ray's whole extent widened by one block each way; x from 10
            // to 30 covers chunks 0 to 1.
            top = Math.min(top, reader.solidTop(
                    (int) Math.floor(Math.min(ox, ex)) - 1 >> 4,
                    (int) Math.floor(Math.min(oz, ez)) - 1 >> 4,
                    (int) Math.floor(Math.max(ox, ex)) + 1 >> 4,
                    (int) Math.floor(Math.max(oz, ez)) + 1 >> 4));
        }
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;
        double tDeltaX = dx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double tDeltaY = dy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double tDeltaZ = dz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        // An origin exactly on a cell boundary with a negative direction gets tMax 0, so the first
        // step crosses at once.
        double tMaxX = dx == 0 ? Double.MAX_VALUE : (dx > 0 ? ix + 1 - ox : ox - ix) * tDeltaX;
        double tMaxY = dy == 0 ? Double.MAX_VALUE : (dy > 0 ? iy + 1 - oy : oy - iy) * tDeltaY;
        double tMaxZ = dz == 0 ? Double.MAX_VALUE : (dz > 0 ? iz + 1 - oz : oz - iz) * tDeltaZ;
        for (int step = 0; step < steps; step++) {
            double t = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));
            if (t > distance) return false;
            // x steps only when strictly nearest; a y/z tie goes to z, and an x/y or x/z tie goes
            // to the other axis.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                ix += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                iy += stepY;
                tMaxY += tDeltaY;
            } else {
                iz += stepZ;
                tMaxZ += tDeltaZ;
            }
            if (iy >= top) return false;
            int s = reader.solid(ix, iy, iz);
            if (s == -1) return false; // unknown counts as open
            if (s == 1) return true;
        }
        // Running out of steps before the distance is reached counts as open.
        return false;
    }

    /** Whether a cell is known to be solid. */
    private boolean occludes(int ix, int y, int iz) {
        return reader.solid(ix, y, iz) == 1;
    }

    private float ambientOcclusionTop(int ix, int y, int iz, double fu, double fv) {
        boolean n = occludes(ix, y, iz - 1);
        boolean s = occludes(ix, y, iz + 1);
        boolean w = occludes(ix - 1, y, iz);
        boolean e = occludes(ix + 1, y, iz);
        float nw = corner(w, n, occludes(ix - 1, y, iz - 1));
        float ne = corner(e, n, occludes(ix + 1, y, iz - 1));
        float sw = corner(w, s, occludes(ix - 1, y, iz + 1));
        float se = corner(e, s, occludes(ix + 1, y, iz + 1));
        return bilinear(nw, ne, sw, se, fu, fv);
    }

    private float ambientOcclusionSouth(int ix, int y, int iz, double fu, double dh) {
        boolean up = occludes(ix, y + 1, iz);
        boolean down = occludes(ix, y - 1, iz);
        boolean w = occludes(ix - 1, y, iz);
        boolean e = occludes(ix + 1, y, iz);
        float tw = corner(w, up, occludes(ix - 1, y + 1, iz));
        float te = corner(e, up, occludes(ix + 1, y + 1, iz));
        float bw = corner(w, down, occludes(ix - 1, y - 1, iz));
        float be = corner(e, down, occludes(ix + 1, y - 1, iz));
        return bilinear(tw, te, bw, be, fu, 1 - dh);
    }

    private static float corner(boolean side1, boolean side2, boolean diagonal) {
        // Two occluding sides give the darkest level whatever the diagonal. Otherwise each
        // occluder drops one level, so one side plus the diagonal gives 0.74.
        if (side1 && side2) return AO_LEVELS[0];
        return AO_LEVELS[3 - (side1 ? 1 : 0) - (side2 ? 1 : 0) - (diagonal ? 1 : 0)];
    }

    /**
     * a and b lie on the fdepth = 0 edge, c and d on fdepth = 1; fu runs from a toward b.
     */
    private static float bilinear(float a, float b, float c, float d, double fu, double fdepth) {
        float top = (float) (a + (b - a) * fu);
        float bottom = (float) (c + (d - c) * fu);
        return (float) (top + (bottom - top) * fdepth);
    }

    private static float luminance(float r, float g, float b) {
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }

    /** Deterministic per-block value in [-1, 1]. */
    private static float blockNoise(int x, int y, int z) {
        // Only the low 16 bits are used: 0 maps to -1 and 65535 maps to 1.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h ^= h >>> 13;
        h *= 0x5BD1E995;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 32767.5f - 1f;
    }

    private int abgr(float r, float g, float b, int alpha) {
        float saturation = style.saturation();
        float exposure = style.exposure();
        float l = luminance(r, g, b);
        // Saturation scales each channel's distance from luminance: 0 gives grey, 1 leaves the
        // colour unchanged.
        r = (l + (r - l) * saturation) * exposure;
        g = (l + (g - l) * saturation) * exposure;
        b = (l + (b - l) * saturation) * exposure;
        // The index truncates and clamps, so linear values above 1 come out as 255 and negatives
        // as 0.
        int ri = LINEAR_TO_SRGB[Math.min(LINEAR_TO_SRGB_STEPS - 1, Math.max(0, (int) (r * (LINEAR_TO_SRGB_STEPS - 1))))];
        int gi = LINEAR_TO_SRGB[Math.min(LINEAR_TO_SRGB_STEPS - 1, Math.max(0, (int) (g * (LINEAR_TO_SRGB_STEPS - 1))))];
        int bi = LINEAR_TO_SRGB[Math.min(LINEAR_TO_SRGB_STEPS - 1, Math.max(0, (int) (b * (LINEAR_TO_SRGB_STEPS - 1))))];
        // Red sits in the low byte, matching the unpacking in darken.
        return alpha << 24 | bi << 16 | gi << 8 | ri;
    }
}
