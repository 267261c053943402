/*
 * Builds a colour table for every block state from the textures of its baked model and publishes
 * each finished table as a new object that callers read through get(). ensureAsync starts a build
 * on a daemon thread only when none is running and the current table does not match the model
 * stamp. The model shaper, block colours and resource manager are captured on the calling thread,
 * and the worker hands its result or error back through volatile fields. publishIfReady takes that
 * result, drops it if the model stamp changed meanwhile, and otherwise swaps it in and increments
 * generation. topColor and sideColor then blend the stored untinted and tinted averages with a
 * biome or fixed tint.
 */
package com.evsania.detailedmap.client.diorama;

import com.mojang.blaze3d.platform.NativeImage;
import com.evsania.detailedmap.RaffmansMap;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Welt-unabhaengiges Aussehen jedes Block-Zustands: die mittlere Farbe der
 * Oberseiten- und Seitentexturen samt Tint-Anteil, gelesen aus den
 * Original-Pixeln der Texturen; transparente Pixel zaehlen als Loch.
 * Biom-Tints entstehen so, wie Minecraft selber tintet: Modell-Anteil mal
 * Biomfarbe.
 *
 * Wird im Hintergrund gebaut und als neues Objekt veroeffentlicht.
 *
 * Pseudozustaende nach den Bloecken (32768 Stueck, 5 Bit pro Komponente)
 * stehen fuer feste RGB-Farben. Farben sind als 0xRRGGBB gepackt.
 */
public final class BlockLooks {

    /**
     * Values stored in kind. classify yields AIR, SOLID, WATER, LAVA or PLANT, and compute turns
     * sparsely covering solid states into GLASS afterwards.
     */
    public static final byte AIR = 0, SOLID = 1, WATER = 2, LAVA = 3, GLASS = 4, PLANT = 5;
    /**
     * Values stored in tint. With TINT_NONE, topColor and sideColor use constantTint, or white
     * when it is -1; with any other value they use the caller's biomeTint.
     */
    public static final byte TINT_NONE = 0, TINT_GRASS = 1, TINT_FOLIAGE = 2, TINT_WATER = 3;

    /**
     * Three 5-bit components give 32 × 32 × 32 = 32768 fixed-colour pseudo-states, appended after
     * the real states.
     */
    public static final int PSEUDO_COLORS = 32768;

    /**
     * Real states use indices 0..stateCount-1 and pseudo colours use stateCount..stateCount+32767;
     * every per-state array has that combined length.
     */
    public final int stateCount; public final byte[] kind;
    /** Art des Biom-Tints (TINT_*). */
    public final byte[] tint;
    /** Leuchtstufe 0..15. */
    public final byte[] emission;
    /** Je Oberseite und Seite: Farbe ohne Tint, Farbe der getoenten Anteile und deren Gewicht. */
    public final int[] top; public final int[] topTinted; public final float[] topTintWeight;
    public final int[] side; public final int[] sideTinted; public final float[] sideTintWeight;
    /** Fester Farbton, sonst -1. */
    public final int[] constantTint;

    /**
     * Set by publishIfReady after a successful build and cleared by invalidate. It is volatile so
     * that readers on other threads see the published table.
     */
    private static volatile BlockLooks current;
    /** Modellstand, aus dem die aktuelle Tabelle gebaut wurde; isStale
     *  vergleicht dagegen. */
    private static Object builtFrom;
    /** Zaehlt jede Veroeffentlichung der Farben. */
    private static volatile int generation = 0;

    /** Baut schon und wird im Thread fertig; publishIfReady holt das Ergebnis
     *  ab, aber erst, wenn es zum gerade geladenen Modellstand passt. Fehler
     *  des Worker-Threads werden mitgegeben. */
    private static volatile boolean building, bakeDone;
    /**
     * Filled by the worker thread and read by publishIfReady once bakeDone is true; bakeDone is
     * set in a finally block, so it is set whether compute returns or throws.
     */
    private static volatile BlockLooks bakePending;
    /**
     * Model stamp captured when the build started; publishIfReady compares it by identity with the
     * stamp current at hand-off time.
     */
    private static volatile Object bakeStamp;
    private static volatile long bakeMillis;
    private static volatile Throwable bakeError;
    /**
     * Resource manager captured by ensureAsync, which spriteAverage uses on the worker to read a
     * texture file when no in-memory image is available.
     */
    private static ResourceManager bakeResources;

    /**
     * Sizes every array for the real states plus the 32768 pseudo colours; compute fills all of
     * them before the object is published.
     */
    private BlockLooks(int states) {
        this.stateCount = states; int n = states + PSEUDO_COLORS;
        kind = new byte[n]; tint = new byte[n]; emission = new byte[n];
        top = new int[n]; topTinted = new int[n]; topTintWeight = new float[n];
        side = new int[n]; sideTinted = new int[n]; sideTintWeight = new float[n];
        constantTint = new int[n];
    }

    /** Aktuelle Tabelle oder null, solange keine fertig ist. */
    public static @Nullable BlockLooks get() { return current; }
    /** Verwirft die aktuelle Tabelle. */
    public static void invalidate() { current = null; }
    /**
     * Keeps the top 5 bits of each 8-bit channel and packs them as r5·1024 + g5·32 + b5. Example:
     * 0x8040C0 gives r5 16, g5 8, b5 24, index 16·1024 + 8·32 + 24 = 16664, so the result is
     * stateCount + 16664.
     */
    public int pseudo(int argb) {
        return stateCount + ((argb >> 19 & 31) << 10 | (argb >> 11 & 31) << 5 | (argb >> 3 & 31));
    }

    /** Ob zwei Zustaende gleich aussehen. */
    public boolean sameLook(int a, int b) {
        // Compares every per-state array. The tint weights are compared with exact float equality,
        // so two states match only if their averages came out bit-for-bit equal.
        return kind[a] == kind[b] && top[a] == top[b] && topTinted[a] == topTinted[b]
            && side[a] == side[b] && sideTinted[a] == sideTinted[b]
            && topTintWeight[a] == topTintWeight[b] && sideTintWeight[a] == sideTintWeight[b]
            && tint[a] == tint[b] && constantTint[a] == constantTint[b] && emission[a] == emission[b];
    }

    /**
     * Callers can keep the last value they saw and rebuild derived data when it changes.
     */
    public static int generation() { return generation; }

    /** Ob die aktuelle Tabelle aus einem anderen Modellstand stammt. */
    public static boolean isStale() {
        // Compares the stamp objects by identity. This is false while no table exists, so a
        // missing table is not reported as stale.
        return current != null && builtFrom != Minecraft.m_91087_().m_91304_().m_119409_();
    }

    /** Startet den Bau der Tabelle in einem Hintergrund-Thread, sofern kein
     *  Overlay offen ist und die Tabelle nicht zum Modellstand passt. */
    public static void ensureAsync() {
        // Collects any finished build first, so a completed result is published before the busy
        // and stamp checks below.
        publishIfReady();
        Minecraft mc = Minecraft.m_91087_();
        // Does nothing while the m_91265_ check is non-null, which the comments treat as an open
        // overlay, or while a build is running.
        if (mc.m_91265_() != null || building) return;
        Object stamp = mc.m_91304_().m_119409_();
        if (current != null && builtFrom == stamp) return;
        // Resets the hand-off fields before the thread starts so that a leftover result or error
        // cannot be taken for this build.
        building = true; bakeDone = false; bakePending = null; bakeError = null; bakeStamp = stamp;
        bakeResources = mc.m_91098_();
        // The model shaper and block colours are fetched here on the calling thread, and the
        // worker receives only these references.
        BlockModelShaper models = mc.m_91304_().m_119430_();
        BlockColors colors = mc.m_91298_();
        Thread t = new Thread(() -> {
            long start = System.nanoTime();
            try {
                bakePending = compute(models, colors);
                bakeMillis = (System.nanoTime() - start) / 1_000_000;
            } catch (Throwable e) { bakeError = e; }
            finally { bakeDone = true; }
        }, "raffmansmap-blocklooks");
        // As a daemon, the worker does not keep the JVM alive if the client exits mid-build.
        t.setDaemon(true);
        t.start();
    }

    /** Uebernimmt ein fertiges Ergebnis, ohne zu warten. */
    public static void publishIfReady() {
        // Clears building in every outcome, including cancellation and failure, so the next
        // ensureAsync call can start a new build.
        if (!bakeDone) return;
        bakeDone = false;
        building = false;
        Throwable err = bakeError; bakeError = null;
        BlockLooks built = bakePending; bakePending = null;
        if (err instanceof CancellationException) {
            // Der Bau wurde wegen eines Reloads abgebrochen, kein Fehler.
            RaffmansMap.LOG.debug("Blockfarben abgebrochen, Modelle werden neu geladen");
            return;
        }
        if (err != null || built == null) { RaffmansMap.LOG.warn("Blockfarben konnten nicht vorbereitet werden: {}", err == null ? "leer" : err.toString()); return; }
        // Eine Tabelle, deren Modellstand nicht mehr aktuell ist, wird verworfen.
        Object now = Minecraft.m_91087_().m_91304_().m_119409_();
        // The old table stays current. Because building is now false and the stamps differ, the
        // next ensureAsync call starts a fresh build.
        if (bakeStamp != now) { RaffmansMap.LOG.info("Evsania's Detailed Map: Blockfarben verworfen, Modelle wurden neu geladen"); return; }
        current = built; builtFrom = now; generation++;
        RaffmansMap.LOG.info("Evsania's Detailed Map: Blockfarben fuer {} Zustaende in {} ms", built.stateCount, bakeMillis);
    }

    /** Farbe einer Oberseite, gemischt nach Tint-Anteil. */
    public int topColor(int s, int biomeTint) {
        // The result is base·(1−w) + tinted·tint/255·w per channel, capped at 255. Example: base
        // 0x808080, tinted 0xFFFFFF, w 0.5, biome tint 0x40A020 gives r 64+32=96, g 64+80=144, b
        // 64+16=80, so 0x609050.
        int baseC = top[s], tinC = topTinted[s]; float w = topTintWeight[s];
        int tint = this.tint[s] == TINT_NONE ? (constantTint[s] < 0 ? 0xFFFFFF : constantTint[s]) : biomeTint;
        float fb = 1 - w; int r = Math.round((baseC >> 16 & 255) * fb + (tinC >> 16 & 255) * (tint >> 16 & 255) / 255F * w), g = Math.round((baseC >> 8 & 255) * fb + (tinC >> 8 & 255) * (tint >> 8 & 255) / 255F * w), b = Math.round((baseC & 255) * fb + (tinC & 255) * (tint & 255) / 255F * w);
        return Math.min(r, 255) << 16 | Math.min(g, 255) << 8 | Math.min(b, 255);
    }

    /**
     * Same blend as topColor, applied to the side arrays.
     */
    public int sideColor(int s, int biomeTint) {
        int baseC = side[s], tinC = sideTinted[s]; float w = sideTintWeight[s];
        int tint = this.tint[s] == TINT_NONE ? (constantTint[s] < 0 ? 0xFFFFFF : constantTint[s]) : biomeTint;
        float fb = 1 - w; int r = Math.round((baseC >> 16 & 255) * fb + (tinC >> 16 & 255) * (tint >> 16 & 255) / 255F * w), g = Math.round((baseC >> 8 & 255) * fb + (tinC >> 8 & 255) * (tint >> 8 & 255) / 255F * w), b = Math.round((baseC & 255) * fb + (tinC & 255) * (tint & 255) / 255F * w);
        return Math.min(r, 255) << 16 | Math.min(g, 255) << 8 | Math.min(b, 255);
    }

    /**
     * Membership in these sets fixes the tint type regardless of the model's tint fraction; the
     * sets are checked before the BlockColors lookup.
     */
    private static final Set<Block> GRASS_TINTED = Set.of(Blocks.f_50440_, Blocks.f_50034_, Blocks.f_50359_, Blocks.f_50035_, Blocks.f_50360_, Blocks.f_50231_, Blocks.f_50130_, Blocks.f_271445_);
    private static final Set<Block> FOLIAGE_TINTED = Set.of(Blocks.f_50050_, Blocks.f_50053_, Blocks.f_50054_, Blocks.f_50055_, Blocks.f_50191_, Blocks.f_220838_);
    private static final Set<Block> WATER_TINTED = Set.of(Blocks.f_49990_, Blocks.f_50628_, Blocks.f_152476_);

    /**
     * Walks every registered state, classifies it, averages the sprites of its up, south/north and
     * direction-less quads into top and side colours, and assigns a tint. It then aligns all water
     * states with the default water state and fills the pseudo-colour entries.
     */
    private static BlockLooks compute(BlockModelShaper models, BlockColors blockColors) {
        int states = Block.f_49791_.m_13562_(); BlockLooks out = new BlockLooks(states);
        Map<TextureAtlasSprite, float[]> cache = new IdentityHashMap<>();
        // The fixed seed, together with the reseed in quads, makes model variants that depend on
        // randomness resolve the same way on every build.
        RandomSource rand = RandomSource.m_216335_(42);
        // Alle 1024 Zustaende pruefen, ob ein Overlay (Reload) offen ist; dann abbrechen.
        Minecraft mc = Minecraft.m_91087_();
        int n = 0;
        for (BlockState state : Block.f_49791_) {
            // Checked every 1024 states. The CancellationException reaches the thread's catch as
            // bakeError, and publishIfReady logs it only at debug level.
            if (++n % 1024 == 0 && mc.m_91265_() != null) throw new CancellationException("reload");
            int s = Block.f_49791_.m_7447_(state);
            // State ids outside the counted range are skipped, so no array index can overflow.
            if (s < 0 || s >= states) continue;
            // Set before classification, so AIR states, which skip everything below, keep -1 as
            // well.
            out.constantTint[s] = -1;
            // Emission is queried with an empty block getter at the origin; a RuntimeException
            // leaves the level at 0.
            try { out.emission[s] = (byte) state.getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_); } catch (RuntimeException ignored) { out.emission[s] = 0; }
            // AIR states keep all-zero colours and weights.
            byte kind = classify(state); out.kind[s] = kind; if (kind == AIR) continue;
            FaceColor top = new FaceColor(), side = new FaceColor();
            BakedModel baked = null;
            try {
                baked = models.m_110893_(state);
                accumulate(top, quads(baked, state, Direction.UP, rand), cache);
                // South is the representative side face, and north is used only when south yields
                // no usable quads.
                accumulate(side, quads(baked, state, Direction.SOUTH, rand), cache);
                // Ohne Suedflaeche die Nordflaeche nehmen.
                if (side.empty()) accumulate(side, quads(baked, state, Direction.NORTH, rand), cache);
                // Richtungslose Quads: alle zur Oberseite, nicht waagerechte
                // zusaetzlich zur Seite.
                List<BakedQuad> loose = quads(baked, state, null, rand);
                // Direction-less quads add to both faces rather than replacing them.
                if (!loose.isEmpty()) accumulateLoose(top, side, loose, cache);
                // Modelle ohne Quads: das Partikel-Sprite liefert die Farbe.
                if (top.empty() && side.empty()) {
                    // Used only when neither face collected anything; with a fully transparent
                    // sprite both faces still stay empty.
                    float[] particle = spriteAverage(baked.getParticleIcon(ModelData.EMPTY), cache);
                    top.add(particle, false); side.add(particle, false);
                }
            } catch (Throwable t) {
                // Modell nicht lesbar: Kartenfarbe des Zustands, sonst Grau.
                int particle = 0x808080;
                // Falls back to the map colour of the state, or to grey 0x808080 if that also
                // throws; either value counts as untinted with full coverage.
                try { particle = state.m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).f_283871_; } catch (Throwable ignored) {}
                // Unpacks the colour into 0..1 floats with alpha 1, the same layout spriteAverage
                // returns.
                float[] c = {(particle >> 16 & 255) / 255F, (particle >> 8 & 255) / 255F, (particle & 255) / 255F, 1};
                top = new FaceColor(); side = new FaceColor(); top.add(c, false); side.add(c, false);
            }
            // Each empty face borrows the other. If both are still empty, all stored colours and
            // weights come out as 0.
            if (top.empty()) top = side; if (side.empty()) side = top;
            out.top[s] = top.untinted(); out.topTinted[s] = top.tinted(); out.topTintWeight[s] = top.tintWeight();
            out.side[s] = side.untinted(); out.sideTinted[s] = side.tinted(); out.sideTintWeight[s] = side.tintWeight();
            // Feste Bloecke ausser Laub, deren Oberseite zu weniger als
            // 55 Prozent deckt, gelten als Glas.
            if (kind == SOLID && !state.m_204336_(BlockTags.f_13035_) && top.coverage() < 0.55F) out.kind[s] = GLASS;
            Block b = state.m_60734_();
            // First match wins: grass set, foliage set, water set or WATER kind, the block given
            // the fixed tint 0x208030, and finally the BlockColors lookup.
            if (GRASS_TINTED.contains(b)) out.tint[s] = TINT_GRASS;
            else if (FOLIAGE_TINTED.contains(b)) out.tint[s] = TINT_FOLIAGE;
            else if (WATER_TINTED.contains(b) || kind == WATER) out.tint[s] = TINT_WATER;
            else if (b == Blocks.f_50196_) out.constantTint[s] = 0x208030;
            else {
                // Fester Farbton aus BlockColors ohne Welt; -1 heisst "kein
                // eigener Farbton". Ohne ihn, aber mit deutlichem Tint-Anteil,
                // gilt Laub- bzw. Grastint.
                try {
                    // Called with no level and no position at tint index 0. The mask drops the
                    // alpha byte, and -1 or an exception leaves constantTint at -1.
                    int v = blockColors.m_92577_(state, null, null, 0);
                    if (v != -1) out.constantTint[s] = v & 0xFFFFFF;
                } catch (Throwable ignored) { out.constantTint[s] = -1; }
                // Without a fixed tint, a top face whose tinted share exceeds 0.3 gets a biome
                // tint: foliage for BlockTags.f_13035_ states, grass otherwise.
                if (out.constantTint[s] == -1 && top.tintWeight() > 0.3F)
                    out.tint[s] = state.m_204336_(BlockTags.f_13035_) ? TINT_FOLIAGE : TINT_GRASS;
            }
        }
        // Alle Wasserzustaende uebernehmen die Farben des Standard-Wassers,
        // voll getoent.
        int water = Block.f_49791_.m_7447_(Blocks.f_49990_.m_49966_());
        // The default water state's own averages become its tinted colours with weight 1, so its
        // colour is always multiplied by the biome water tint.
        out.topTinted[water] = out.top[water]; out.topTintWeight[water] = 1; out.sideTinted[water] = out.side[water]; out.sideTintWeight[water] = 1; out.tint[water] = TINT_WATER;
        // Every other WATER-kind state copies those values, so water looks the same whatever its
        // level or model.
        for (int s = 0; s < states; s++) if (out.kind[s] == WATER && s != water) {
            out.top[s] = out.top[water]; out.topTinted[s] = out.topTinted[water]; out.topTintWeight[s] = 1; out.side[s] = out.side[water]; out.sideTinted[s] = out.sideTinted[water]; out.sideTintWeight[s] = 1; out.tint[s] = TINT_WATER;
        }

        for (int i = 0; i < PSEUDO_COLORS; i++) {
            // Widens each 5-bit value to 8 bits by repeating its top bits. Example: r5 16 gives
            // 128|4 = 132, so pseudo(0x80xxxx) maps back to red 132.
            int s = states + i, r5 = i >> 10 & 31, g5 = i >> 5 & 31, b5 = i & 31; int rgb = (r5 << 3 | r5 >> 2) << 16 | (g5 << 3 | g5 >> 2) << 8 | (b5 << 3 | b5 >> 2);
            out.kind[s] = SOLID; out.top[s] = out.side[s] = rgb; out.constantTint[s] = -1;
        }
        return out;
    }

    /** Quads fuer eine Flaeche mit festem Zufall; null wird zur leeren Liste. */
    private static List<BakedQuad> quads(BakedModel model, BlockState state, @Nullable Direction side, RandomSource rand) {
        // Reseeds the shared random before each model query so every face sees the same sequence;
        // a null list becomes an empty one.
        rand.m_188584_(42); var quads = model.m_213637_(state, side, rand); return quads == null ? List.of() : quads;
    }

    /**
     * Any exception during classification makes the state SOLID.
     */
    private static byte classify(BlockState state) {
        try {
            if (state.m_60795_() || state.m_60799_() == RenderShape.INVISIBLE && state.m_60819_().m_76178_()) return AIR;
            // supported comes from the collision shape at the origin of an empty block getter and
            // drives the fluid, solid and plant branches below.
            FluidState fs = state.m_60819_(); boolean supported = state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_();
            // Fluid states become LAVA when in the lava tag and WATER otherwise, but only when
            // supported holds.
            if (!fs.m_76178_() && supported) return fs.m_205070_(FluidTags.f_13132_) ? LAVA : WATER;
            if (!supported) return SOLID;
            // Schneeschichten zaehlen als fest.
            if (state.m_60734_() instanceof SnowLayerBlock) return SOLID;
            return PLANT;   // Bloecke ohne Kollision
        } catch (Throwable t) { return SOLID; }
    }

    /**
     * Each quad contributes its sprite average to the face, in the tinted or untinted sum
     * depending on its tint flag.
     */
    private static void accumulate(FaceColor face, List<BakedQuad> quads, Map<TextureAtlasSprite, float[]> cache) {
        for (BakedQuad q : quads) face.add(spriteAverage(q.m_173410_(), cache), q.m_111304_());
    }

    /** Fuer richtungslose Quads: jeder zaehlt zur Oberseite, alle nicht
     *  nach oben oder unten zeigenden zusaetzlich zur Seite. */
    private static void accumulateLoose(FaceColor top, FaceColor side, List<BakedQuad> quads, Map<TextureAtlasSprite, float[]> cache) {
        for (BakedQuad q : quads) {
            float[] c = spriteAverage(q.m_173410_(), cache); boolean tinted = q.m_111304_();
            top.add(c, tinted);
            // Quads facing up or down count only toward the top face.
            if (q.m_111306_() != Direction.UP && q.m_111306_() != Direction.DOWN) side.add(c, tinted);
        }
    }

    /** Durchschnittsfarbe eines Sprites: linear gemittelt, alpha-gewichtet,
     *  Transparentes bleibt Loch statt Farbe. */
    private static float[] spriteAverage(TextureAtlasSprite sprite, Map<TextureAtlasSprite, float[]> cache) {
        // The cache maps sprites by identity and lives for one compute call, so each sprite is
        // read at most once per build.
        return cache.computeIfAbsent(sprite, s -> {
            SpriteContents contents = s.m_245424_();
            float[] disk = null;
            // 1. das Originalbild, das der Sprite-Inhalt noch haelt
            try {
                // First tries the in-memory image through the reflected field; any failure falls
                // through to reading the file.
                NativeImage img = ORIGINAL_IMAGE == null ? null : (NativeImage) ORIGINAL_IMAGE.get(contents);
                if (img != null) disk = average(img, contents.m_246492_(), contents.m_245330_());
            } catch (Throwable ignored) {}
            // 2. sonst die Textur aus den Ressourcen lesen
            if (disk == null) {
                try {
                    ResourceLocation id = contents.m_246162_();
                    // Example: sprite id minecraft:block/stone becomes
                    // minecraft:textures/block/stone.png.
                    ResourceLocation file = new ResourceLocation(id.m_135827_(), "textures/" + id.m_135815_() + ".png");
                    ResourceManager resources = bakeResources;
                    Optional<Resource> res = resources == null ? Optional.empty() : resources.m_213713_(file);
                    if (res.isPresent()) {
                        try (InputStream in = res.get().m_215507_(); NativeImage img = NativeImage.m_85058_(in)) {
                            disk = average(img, contents.m_246492_(), contents.m_245330_());
                        }
                    }
                } catch (Throwable ignored) {}
            }
            // Sprites that cannot be read count as opaque mid-grey with full coverage.
            return disk != null ? disk : new float[] {0.5F, 0.5F, 0.5F, 1};
        });
    }

    /**
     * Returns red, green, blue and a coverage fraction, or null when the area to read is empty.
     */
    @Nullable private static float[] average(NativeImage img, int w0, int h0) {
        // Reads only the top-left w0×h0 region, clamped to the image size.
        int w = Math.min(w0, img.m_84982_()), h = Math.min(h0, img.m_85084_());
        if (w <= 0 || h <= 0) return null;
        double rr = 0, rg = 0, rb = 0, weight = 0; int solid = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Pixels with alpha below 26 count as holes and contribute neither colour nor
            // coverage.
            int p = img.m_84985_(x, y), a = p >>> 24; if (a < 26) continue;
            // Channels are averaged in linear light with alpha as weight. Example: one black and
            // one white opaque pixel give linear 0.5, which maps back to sRGB about 0.735 (188 of
            // 255) rather than 0.5.
            double w2 = a / 255.0; rr += srgbToLinear(p & 255) * w2; rg += srgbToLinear(p >> 8 & 255) * w2; rb += srgbToLinear(p >> 16 & 255) * w2; weight += w2; solid++;
        }
        // Alpha 0 makes FaceColor.add ignore the sprite, so a fully transparent sprite leaves the
        // face empty.
        if (weight == 0) return new float[] {0, 0, 0, 0};
        // Coverage is the share of pixels at or above the alpha threshold; 128 of 256 gives 0.5.
        return new float[] {(float) linearToSrgb(rr / weight), (float) linearToSrgb(rg / weight), (float) linearToSrgb(rb / weight), solid / (float) (w * h)};
    }

    /**
     * These are the standard sRGB transfer curves, with a linear segment below the thresholds.
     */
    private static double srgbToLinear(int c) { double v = c / 255.0; return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4); }
    private static double linearToSrgb(double v) { return v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055; }

    /**
     * Feld des Originalbilds im Sprite-Inhalt: zuerst ueber den Namen
     * "originalImage", sonst das erste nicht-statische NativeImage-Feld.
     */
    @Nullable private static final Field ORIGINAL_IMAGE;

    static {
        // Looks the field up once per class load. If the named field is missing or has another
        // type, it takes the first non-static NativeImage field; if neither is found,
        // ORIGINAL_IMAGE stays null and spriteAverage reads files only.
        Field f = null;
        try {
            f = SpriteContents.class.getDeclaredField("originalImage");
            f.setAccessible(true);
            if (f.getType() != NativeImage.class) f = null;
        } catch (Throwable ignored) { f = null; }
        if (f == null) {
            try {
                for (Field cand : SpriteContents.class.getDeclaredFields()) {
                    if (cand.getType() != NativeImage.class || Modifier.isStatic(cand.getModifiers())) continue;
                    cand.setAccessible(true);
                    f = cand;
                    break;
                }
            } catch (Throwable ignored) { f = null; }
        }
        ORIGINAL_IMAGE = f;
    }

    /**
     * Accumulates sprite averages for one face, with separate sums for tinted and untinted quads.
     */
    private static final class FaceColor {
        /**
         * r, g, b, w and tr, tg, tb, tw are coverage-weighted colour sums and their weights;
         * coverage is the largest coverage added, and count is the number of accepted
         * contributions.
         */
        private float r, g, b, w, tr, tg, tb, tw, coverage; private int count;
        /**
         * Each colour is weighted by its coverage, so a sprite half full of holes counts half.
         * Entries with coverage 0 or less are dropped and do not count.
         */
        void add(float[] color, boolean tinted) { float alpha = color[3]; if (alpha <= 0) return; if (tinted) { tr += color[0] * alpha; tg += color[1] * alpha; tb += color[2] * alpha; tw += alpha; } else { r += color[0] * alpha; g += color[1] * alpha; b += color[2] * alpha; w += alpha; } coverage = Math.max(coverage, alpha); count++; }
        boolean empty() { return count == 0; }
        float coverage() { return coverage; }
        /**
         * Returns 0 when no untinted contribution exists.
         */
        int untinted() { return w == 0 ? 0 : pack(r / w, g / w, b / w); }
        int tinted() { return tw == 0 ? 0 : pack(tr / tw, tg / tw, tb / tw); }
        /**
         * Example: untinted weight 0.6 and tinted weight 0.9 give 0.9 / 1.5 = 0.6.
         */
        float tintWeight() { float total = w + tw; return total == 0 ? 0 : tw / total; }
        private static int pack(float red, float green, float blue) { return c(red) << 16 | c(green) << 8 | c(blue); }
        /**
         * Rounds to 0..255 and clamps values outside 0..1.
         */
        private static int c(float v) { return Math.max(0, Math.min(255, Math.round(v * 255))); }
    }
}
