/*
 * Builds two fog textures on first request and caches their locations in static fields, so each is
 * generated only once. Both take their colour from fbm, a tiling value noise whose lattice wraps
 * at each octave's period, passed through abgr, which blends from the shadow to the light tone.
 * The body texture brightens or darkens the noise by its slope, uploads it with mipmaps and sets
 * repeat wrapping on the bound texture. The puff is a soft disc whose rim is roughened by noise,
 * registered with the texture manager.
 */
package com.evsania.detailedmap.client.diorama;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.HashCommon;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The fog textures, generated once from deterministic tiling value noise. Colours blend between
 * a light and a shadow tone.
 */
final class CloudTextures {
    private CloudTextures() {}

    private static final int BODY = 128;
    private static final int PUFF = 64;
    private static final int LIGHT_R = 252, LIGHT_G = 253, LIGHT_B = 255;
    private static final int SHADOW_R = 200, SHADOW_G = 210, SHADOW_B = 228;
    @Nullable private static ResourceLocation body, puff;

    /** 128×128 tiling cloud body: five-octave value noise shaded by its slope towards (+2,+2),
        uploaded with mipmaps and repeat wrapping. */
    static ResourceLocation body() {
        if (body != null) return body;
        final int n = BODY;
        var sum = new float[n * n];
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++)
            sum[y * n + x] = fbm(x, y, n, 4, 5, 0x5EED);
        var pixels = new int[n * n];
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            float c = sum[y * n + x];
            // Subtracts the sample two pixels down and right, wrapping with % n so the tile stays
            // seamless; where the noise falls in that direction the result is positive and
            // brightens the pixel.
            float curve = c - sum[((y + 2) % n) * n + ((x + 2) % n)];
            // Flat noise gives c = 0.5 and curve = 0, so v = 0.62 before clamping.
            float v = Mth.m_14036_(0.62f + (c - 0.5f) * 0.90f + curve * 2.2f, 0f, 1f);
            // Smoothstep eases the clamped value; v = 0.62 becomes 0.3844 × 1.76 ≈ 0.677.
            v = v * v * (3f - 2f * v);
            pixels[y * n + x] = abgr(v, 255);
        }
        var tile = new TileTexture(n, Mipmaps.LEVELS);
        int[][] levels = Mipmaps.build(pixels, n);
        // Each mip level is n >> level wide: 128, then 64, and so on.
        for (int level = 0; level < levels.length; level++)
            tile.write(level, 0, 0, n >> level, levels[level]);
        // The texture must be bound first so that the following wrap settings (GL_TEXTURE_2D, wrap
        // S and T, GL_REPEAT) apply to it.
        tile.m_117966_();
        GlStateManager._texParameter(3553, 10242, 10497);
        GlStateManager._texParameter(3553, 10243, 10497);
        return body = tile.location();
    }

    /** 64×64 puff: a noisy-edged disc, squashed in its lower half, registered as a dynamic texture. */
    static ResourceLocation puff() {
        if (puff != null) return puff;
        final int n = PUFF;
        var img = new NativeImage(NativeImage.Format.RGBA, n, n, false);
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            // Maps pixel centres to the range -1 to 1; stretching fy by 1.25 in the lower half
            // makes the disc reach its edge sooner there.
            float fx = ((x + 0.5f) / n) * 2f - 1f, fy = ((y + 0.5f) / n) * 2f - 1f;
            float ey = fy > 0 ? fy * 1.25f : fy;
            float dist = (float) Math.sqrt(fx * fx + ey * ey);
            float edge = fbm(x, y, n, 4, 4, 0xC10D); // irregular rim
            float mass = (1f - dist) * 1.9f + (edge - 0.5f) * 1.1f;
            // The cap falls to 0 at dist = 1, so noise cannot carry mass past the rim.
            mass = Math.min(mass, (1f - dist) * 3.5f);
            // Alpha saturates once mass reaches 1.3.
            float alpha = Mth.m_14036_(mass / 1.3f, 0f, 1f);
            alpha = alpha * alpha * (3f - 2f * alpha);
            float shade = 0.64f - fy * 0.06f + (edge - 0.5f) * 0.3f;
            int c = abgr(Mth.m_14036_(shade, 0f, 1f), Math.round(alpha * 255));
            img.m_84988_(x, y, c);
        }
        var t = new DynamicTexture(img);
        puff = Minecraft.m_91087_().m_91097_().m_118490_("raffmansmap_fog_puff", t);
        return puff;
    }

    private static int abgr(float v, int a) {
        int r = Math.round(Mth.m_14179_(v, SHADOW_R, LIGHT_R));
        int g = Math.round(Mth.m_14179_(v, SHADOW_G, LIGHT_G));
        int b = Math.round(Mth.m_14179_(v, SHADOW_B, LIGHT_B));
        // Red sits in the low byte, the ABGR order used by the texture pixels.
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /** Tiling value-noise fbm over normalised coords; {@code cells} cells at the first octave. */
    private static float fbm(int x, int y, int size, int cells, int octaves, int seed) {
        float sum = 0, amp = 0.5f, norm = 0;
        for (int o = 0; o < octaves; o++) {
            // Periods double per octave: four cells and five octaves give 4, 8, 16, 32 and 64,
            // each with its own seed offset.
            int period = cells << o;
            float fx = (float) x * period / size, fy = (float) y * period / size;
            sum += amp * valueNoise(fx, fy, period, seed + o * 1013);
            norm += amp;
            amp *= 0.5f;
        }
        // Dividing by the summed amplitudes keeps the result between 0 and 1.
        return sum / norm;
    }

    private static float valueNoise(float x, float y, int period, int seed) {
        int x0 = Mth.m_14143_(x), y0 = Mth.m_14143_(y);
        float tx = x - x0, ty = y - y0;
        tx = tx * tx * tx * (tx * (tx * 6f - 15f) + 10f); // quintic fade
        ty = ty * ty * ty * (ty * (ty * 6f - 15f) + 10f);
        float n00 = lattice(x0, y0, period, seed), n10 = lattice(x0 + 1, y0, period, seed);
        float n01 = lattice(x0, y0 + 1, period, seed), n11 = lattice(x0 + 1, y0 + 1, period, seed);
        return Mth.m_14179_(ty,
                Mth.m_14179_(tx, n00, n10),
                Mth.m_14179_(tx, n01, n11));
    }

    private static float lattice(int x, int y, int period, int seed) {
        // Wrapping lattice coordinates at period makes the noise repeat exactly once across size
        // pixels.
        int ix = Math.floorMod(x, period), iy = Math.floorMod(y, period);
        long h = HashCommon.mix((long) ix * 73856093L ^ (long) iy * 19349663L ^ ((long) seed << 32));
        return (h & 0xFFFFFF) / 16777215f;
    }
}
