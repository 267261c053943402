package com.evsania.detailedmap.client;

import com.evsania.detailedmap.data.Team;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds (and caches) dynamic textures for team logos and capes from the
 * synced pixel data.
 *
 * <p>Each cache key remembers the hash of its pixels: unchanged pixels return
 * the cached texture, changed pixels are re-baked into the existing image when
 * the size matches, otherwise the old texture is released and a new one made.
 * Capes are baked into the 64x32 skin cape layout.
 */
public final class TeamArtTextures {

    private static final class Entry {
        final int hash;
        final ResourceLocation id;
        final DynamicTexture tex;

        Entry(int hash, ResourceLocation id, DynamicTexture tex) {
            this.hash = hash;
            this.id = id;
            this.tex = tex;
        }
    }

    /** "logo:uuid", "cape:uuid" or "preview:key" -> cached texture. */
    private static final Map<String, Entry> CACHE = new HashMap<>();

    private TeamArtTextures() {
    }

    /** Drop logo and cape textures whose source pixels are no longer synced. */
    public static void invalidate() {
        CACHE.entrySet().removeIf(e -> {
            String k = e.getKey();
            // "logo:" and "cape:" are both 5 characters, so the rest of the key is the team UUID.
            // Preview keys are never dropped here.
            boolean gone = k.startsWith("logo:")
                    ? !ClientState.teamLogos.containsKey(UUID.fromString(k.substring(5)))
                    : k.startsWith("cape:") && !ClientState.teamCapes.containsKey(UUID.fromString(k.substring(5)));
            if (gone) {
                // The texture is released before its entry goes, so it is not left registered.
                Minecraft.m_91087_().m_91097_().m_118513_(e.getValue().id);
            }
            return gone;
        });
    }

    /** Logo texture for a team, or null while no logo is synced. */
    @Nullable
    public static ResourceLocation logo(@Nullable UUID team) {
        if (team == null) {
            return null;
        }
        int[] px = ClientState.teamLogos.get(team);
        return px == null ? null : texture("logo:" + team, px, Team.LOGO_W, Team.LOGO_H, false);
    }

    /** Cape texture (64x32 skin-layout) for a team, or null if none is synced. */
    @Nullable
    public static ResourceLocation cape(@Nullable UUID team) {
        if (team == null) {
            return null;
        }
        int[] px = ClientState.teamCapes.get(team);
        return px == null ? null : texture("cape:" + team, px, 64, 32, true);
    }

    /**
     * Texture from raw pixels under a caller-chosen key (hash-checked, so it
     * is cheap to call repeatedly).
     */
    public static ResourceLocation preview(String key, int[] px, boolean cape) {
        return texture("preview:" + key, px, cape ? 64 : 16, cape ? 32 : 16, cape);
    }

    private static ResourceLocation texture(String key, int[] px, int w, int h, boolean cape) {
        // A pixel array with the same hash as the cached one is treated as unchanged, and the
        // cached texture is returned.
        int hash = Arrays.hashCode(px);
        Entry e = CACHE.get(key);
        if (e != null && e.hash == hash) {
            return e.id;
        }
        NativeImage img;
        // The existing image is only reused when its width matches the requested width.
        if (e != null && e.tex.m_117991_() != null && e.tex.m_117991_().m_84982_() == w) {
            img = e.tex.m_117991_();
        } else {
            if (e != null) {
                // The old texture is released before a replacement is registered under a new id.
                Minecraft.m_91087_().m_91097_().m_118513_(e.id);
            }
            img = new NativeImage(NativeImage.Format.RGBA, w, h, true);
            DynamicTexture tex = new DynamicTexture(img);
            ResourceLocation id = Minecraft.m_91087_().m_91097_()
                    .m_118490_("raffmansmap_art", tex);
            e = new Entry(hash, id, tex);
        }
        if (cape) {
            bakeCape(img, px);
        } else {
            bakePlain(img, px, w, h);
        }
        e.tex.m_117985_();
        // Entry fields are final, so a new entry records the new hash under the same id and
        // texture.
        CACHE.put(key, new Entry(hash, e.id, e.tex));
        return e.id;
    }

    // ---- pixel writing (the image takes ABGR, the pixel data is ARGB)

    private static void set(NativeImage img, int x, int y, int argb) {
        // Swaps red and blue for the image: ARGB 0xFF112233 is written as 0xFF332211.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        img.m_84988_(x, y, (a << 24) | (b << 16) | (g << 8) | r);
    }

    /**
     * px must hold at least w*h entries in row-major order.
     */
    private static void bakePlain(NativeImage img, int[] px, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                set(img, x, y, px[y * w + x]);
            }
        }
    }

    /**
     * Bake a 10x16 cape into the 64x32 skin layout: front panel, mirrored
     * back panel, top and bottom caps from the first and last rows, and side
     * edges from the first and last columns.
     */
    private static void bakeCape(NativeImage img, int[] px) {
        // Clears first because a reused image may still hold a previous cape.
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                img.m_84988_(x, y, 0); // transparent everywhere else
            }
        }
        // px must hold at least 160 entries (10x16, row-major). The front panel covers columns
        // 1-10 and the back panel columns 12-21, both on rows 1-16.
        final int w = Team.CAPE_W;
        final int h = Team.CAPE_H;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Cape pixels are always opaque, whatever alpha was sent.
                int c = px[y * w + x] | 0xFF000000;
                set(img, 1 + x, 1 + y, c);               // front panel
                set(img, 12 + (w - 1 - x), 1 + y, c);    // back panel, mirrored
            }
            set(img, 0, 1 + y, px[y * w] | 0xFF000000);            // edge from the first column
            set(img, 11, 1 + y, px[y * w + (w - 1)] | 0xFF000000); // edge from the last column
        }
        for (int x = 0; x < w; x++) {
            set(img, 1 + x, 0, px[x] | 0xFF000000);                  // top cap
            set(img, 11 + x, 0, px[(h - 1) * w + x] | 0xFF000000);  // bottom cap
        }
    }
}
