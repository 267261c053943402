package com.evsania.detailedmap.client.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.evsania.detailedmap.map.MapSampler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * 256x256 block area = 16x16 chunks of map data: per-column color, height and side color,
 * plus which chunks are known and per-chunk versions. The baked texture is one blit per
 * region and is rebuilt lazily after changes.
 */
public class MapRegion {
    /**
     * 256 blocks = 16 chunks per side; each column array holds 65536 entries.
     */
    public static final int SIZE = 256;

    private static final int MAGIC_V1 = 0x52414D31; // "RAM1" (colors + heights)
    private static final int MAGIC_V2 = 0x52414D32; // "RAM2" (+ per-column side colors)

    public final int rx;
    public final int rz;
    /** ARGB column colors, row-major z*256+x. Alpha 0 = unknown. */
    public final int[] colors = new int[SIZE * SIZE];
    /** RGBA side-surface color; alpha 0 = fall back to {@link MapSampler#guessSide}. */
    public final int[] sides = new int[SIZE * SIZE];
    public final short[] heights = new short[SIZE * SIZE];
    /** Per 16x16 chunk (z*16+x). */
    public final boolean[] known = new boolean[256];
    /** Bumped whenever a chunk's colors/heights change (or the region loads). */
    public final int[] chunkVersion = new int[256];

    /** Last access time in ms — LRU for eviction. */
    public long lastUsed;
    /** Dirty since the last save. */
    public boolean dirtySave;
    /** Background disk load in flight — excluded from eviction and saving. */
    public volatile boolean loading;

    @Nullable
    private NativeImage image;
    @Nullable
    private DynamicTexture texture;
    @Nullable
    private ResourceLocation textureId;
    private boolean dirtyTexture = true;

    public MapRegion(int rx, int rz) {
        this.rx = rx;
        this.rz = rz;
        // UNKNOWN_HEIGHT is the sentinel h() and MapCache.heightAt treat as no data.
        Arrays.fill(heights, MapSampler.UNKNOWN_HEIGHT); // no height known
    }

    public static long key(int rx, int rz) {
        // rx fills the high 32 bits and rz the low 32; the mask keeps a negative rz from
        // sign-extending over rx. key(1, -1) = 0x00000001FFFFFFFF.
        return ((long) rx << 32) | (rz & 0xFFFFFFFFL);
    }

    public boolean isKnown(int lcx, int lcz) {
        return known[lcz * 16 + lcx];
    }

    /**
     * cols, hs and a non-null sd each need at least 256 entries, laid out z*16+x within the chunk.
     */
    public void setChunk(int lcx, int lcz, int[] cols, short[] hs, @Nullable int[] sd) {
        int bx = lcx * 16;
        int bz = lcz * 16;
        for (int z = 0; z < 16; z++) {
            // e.g. lcx = 2, lcz = 3, z = 0 gives row = 48*256 + 32 = 12320.
            int row = (bz + z) * SIZE + bx;
            System.arraycopy(cols, z * 16, colors, row, 16);
            System.arraycopy(hs, z * 16, heights, row, 16);
            if (sd != null) {
                System.arraycopy(sd, z * 16, sides, row, 16);
            } else {
                // With no side data, old side colors are cleared so side() falls back to the
                // guess.
                Arrays.fill(sides, row, row + 16, 0);
            }
        }
        int c = lcz * 16 + lcx;
        known[c] = true;
        chunkVersion[c]++;
        dirtySave = true;
        dirtyTexture = true;
    }

    public int color(int lx, int lz) {
        return colors[lz * SIZE + lx];
    }

    public int height(int lx, int lz) {
        return heights[lz * SIZE + lx];
    }

    public int side(int lx, int lz) {
        int s = sides[lz * SIZE + lx];
        return (s >>> 24) != 0 ? s : MapSampler.guessSide(colors[lz * SIZE + lx]);
    }

    /** Merges background-loaded blocks without destroying fresher in-memory data. */
    void mergeLoaded(Loaded l) {
        for (int c = 0; c < 256; c++) {
            // Chunks set in memory during the load win over disk. dirtySave is not set, so merged
            // disk data alone never triggers a write.
            if (!known[c] && l.known[c]) {
                // c = lcz*16 + lcx, so c = 35 gives lcx 3, lcz 2.
                int lcx = c % 16;
                int lcz = c / 16;
                for (int z = 0; z < 16; z++) {
                    int row = (lcz * 16 + z) * SIZE + lcx * 16;
                    System.arraycopy(l.colors, row, colors, row, 16);
                    System.arraycopy(l.heights, row, heights, row, 16);
                    System.arraycopy(l.sides, row, sides, row, 16);
                }
                known[c] = true;
                chunkVersion[c]++;
            }
        }
        dirtyTexture = true;
    }

    /** Baked region texture, rebuilt lazily after changes. */
    public ResourceLocation texture() {
        // Created on first use; after release() the next call builds it again.
        if (texture == null) {
            image = new NativeImage(NativeImage.Format.RGBA, SIZE, SIZE, true);
            texture = new DynamicTexture(image);
            textureId = Minecraft.m_91087_().m_91097_().m_118490_("tallowmeresmap_region", texture);
            dirtyTexture = true;
        }
        if (dirtyTexture) {
            bake();
            texture.m_117985_();
            dirtyTexture = false;
        }
        return textureId;
    }

    private int h(int x, int z, int fallback) {
        if (x < 0 || z < 0 || x >= SIZE || z >= SIZE) {
            return fallback; // outside the region = same level (no hillshade)
        }
        int v = heights[z * SIZE + x];
        // An unknown neighbour height counts as the same level too.
        return v == MapSampler.UNKNOWN_HEIGHT ? fallback : v;
    }

    private static boolean isWater(int c) {
        int r = (c >> 16) & 255;
        int g = (c >> 8) & 255;
        int b = c & 255;
        // Blue must beat red by more than 25 and beat green: (40,60,200) is water, (100,120,110)
        // is not.
        return b > r + 25 && b > g;
    }

    /**
     * Relief baking. Dry land gets directional hillshading from the height field
     * (light from the northwest) plus darkened cliff and terrace edges. Water is
     * brightened where it borders higher ground.
     */
    private void bake() {
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                int i = z * SIZE + x;
                int c = colors[i];
                if ((c >>> 24) == 0) {
                    image.m_84988_(x, z, 0);
                    continue;
                }
                int hh = heights[i];
                float f;
                if (isWater(c)) {
                    boolean shore = h(x - 1, z, hh) > hh || h(x, z - 1, hh) > hh || h(x + 1, z, hh) > hh
                            || h(x, z + 1, hh) > hh;
                    f = shore ? 1.12f : 1.0f; // brighter line at the waterline
                } else {
                    int dn = hh - h(x, z - 1, hh); // north above → positive
                    int dw = hh - h(x - 1, z, hh); // west above → positive
                    int slope = dn + dw;
                    // The slope is clamped to ±4, so f stays within 0.78 to 1.22; dn = 3, dw = 2
                    // gives slope 5, clamped to 4, so f = 1.22.
                    f = 1.0f + Math.max(-4, Math.min(4, slope)) * 0.055f;
                    // Cliff south/east: a drop of 2 or more away from the light is in shadow.
                    int ds = hh - h(x, z + 1, hh);
                    int de = hh - h(x + 1, z, hh);
                    if (ds >= 2 || de >= 2) {
                        // Both darkenings can apply together: 0.82 * 0.86 ≈ 0.705.
                        f *= 0.82f;
                    }
                    // Terraces seen from the north/west.
                    if (dn <= -2 || dw <= -2) {
                        f *= 0.86f;
                    }
                }
                int rgb = MapSampler.scale(c & 0xFFFFFF, f);
                int r = (rgb >> 16) & 255;
                int g = (rgb >> 8) & 255;
                int b = rgb & 255;
                // Red goes in the low byte and blue in bits 16-23, the reverse of the ARGB order
                // in colors.
                image.m_84988_(x, z, (255 << 24) | (b << 16) | (g << 8) | r);
            }
        }
    }

    /** Frees the GL texture (on eviction / close). */
    public void release() {
        if (texture != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(textureId);
            texture = null;
            image = null;
        }
    }

    public void save(Path file) throws IOException {
        write(file, known, colors, heights, sides);
        // Writes on the calling thread; dirtySave is cleared only after the write succeeds.
        dirtySave = false;
    }

    public interface IORunnable {
        void run() throws IOException;
    }

    /**
     * Snapshots the in-memory arrays NOW and returns a closure that writes them to the
     * file — call off-thread: compression and file I/O never touch the game thread.
     */
    public IORunnable saveLater(Path file) {
        boolean[] k = known.clone();
        int[] c = colors.clone();
        short[] h = heights.clone();
        int[] s = sides.clone();
        // Cleared at snapshot time, before the write has run.
        dirtySave = false;
        return () -> write(file, k, c, h, s);
    }

    private static void write(Path file, boolean[] known, int[] colors, short[] heights, int[] sides)
            throws IOException {
        Files.createDirectories(file.getParent());
        // Write-then-rename: a crash mid-write must not truncate the good file.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(tmp)), 65536))) {
            // Always writes the V2 layout: magic, 256 booleans, 65536 int colors, 65536 short
            // heights, 65536 int sides, i.e. 655620 bytes before compression.
            out.writeInt(MAGIC_V2);
            for (boolean b : known) {
                out.writeBoolean(b);
            }
            for (int c : colors) {
                out.writeInt(c);
            }
            for (short h : heights) {
                out.writeShort(h);
            }
            for (int s : sides) {
                out.writeInt(s);
            }
        }
        try {
            // Falls back to a plain replace where the file system cannot move atomically.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailed) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Plain data from disk, safe to build off-thread (no GL objects). */
    public static final class Loaded {
        public final int[] colors = new int[SIZE * SIZE];
        public final short[] heights = new short[SIZE * SIZE];
        public final int[] sides = new int[SIZE * SIZE];
        public final boolean[] known = new boolean[256];
    }

    /** Reads a region file off-thread; null if it does not exist or is corrupt. */
    @Nullable
    public static Loaded read(Path file) {
        if (!Files.exists(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            int magic = in.readInt();
            if (magic != MAGIC_V1 && magic != MAGIC_V2) {
                return null;
            }
            Loaded l = new Loaded();
            for (int i = 0; i < 256; i++) {
                l.known[i] = in.readBoolean();
            }
            for (int i = 0; i < SIZE * SIZE; i++) {
                l.colors[i] = in.readInt();
            }
            for (int i = 0; i < SIZE * SIZE; i++) {
                l.heights[i] = in.readShort();
            }
            // V1 files carry no side colors; sides stay 0, so side() guesses them.
            if (magic == MAGIC_V2) {
                for (int i = 0; i < SIZE * SIZE; i++) {
                    l.sides[i] = in.readInt();
                }
            }
            return l;
        } catch (IOException e) {
            // A truncated file ends in an EOFException, which also lands here.
            return null; // corrupt/partial file — it gets rewritten on the next save
        }
    }
}
