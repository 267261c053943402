/*
 * Plays a timed, one-shot territory banner on the HUD. show() writes every setting into static
 * fields, records the wall-clock start, rolls new spark paths and plays an opening sound. Each
 * call to render() then measures the milliseconds since that start and draws each stage only
 * inside its own time window. Stages are mostly drawn in Gfx batches, with the emblem face drawn
 * between batches. start = -1 means idle: render returns at once until show() runs again, and
 * render sets start back to -1 once the run has ended.
 */
package com.evsania.detailedmap.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.evsania.detailedmap.client.TeamArtTextures;
import com.evsania.detailedmap.client.gui.Gfx;
import com.evsania.detailedmap.client.gui.Icon;
import com.evsania.detailedmap.client.map.MapView;

import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Animated territory intro: a dark backdrop band, a light sweep, a diamond
 * emblem that scales and rotates in, an impact ring with sparks, a header,
 * the title typed letter by letter and an optional subtitle and quote.
 * Lasts about 6.4 s, the last 0.9 s fading out. The emblem shows the team
 * logo, the owner's face or an icon.
 */
public class TerritoryIntroOverlay {

    /**
     * Total run length in ms; past it render clears start and stops drawing.
     */
    private static final long DURATION = 6400;
    /**
     * Fade-out window at the end: outP ramps from 0 at t = 5500 to 1 at t = 6400.
     */
    private static final long OUT = 900;

    /**
     * msg is never null after show(), but title and sub are stored as given and must be non-null,
     * since render calls length() and isEmpty() on them.
     */
    private static String title = "", sub = "", msg = "";
    private static boolean team, ally, enemy, server;
    private static int color;
    /**
     * Wall-clock ms of the last show(); -1 while idle.
     */
    private static long start = -1;
    /**
     * Makes the impact sound play at most once per show(), even if several frames fall in the
     * impact window.
     */
    private static boolean impactPlayed;
    @Nullable
    private static UUID teamId;
    @Nullable
    private static UUID owner;
    /**
     * Shared by every run: show() overwrites all 22 rows, so restarting the intro also rerolls the
     * sparks.
     */
    private static final float[][] SPARKS = new float[22][5]; // x offset, rise speed, delay, size, drift

    public static void show(String title, String sub, boolean team, int color, boolean ally, @Nullable UUID teamId) {
        // Boolean form: an ally maps to rel 1, otherwise 0, so this path never marks an enemy. It
        // also passes no owner, not server and an empty message.
        show(title, sub, team, color, ally ? 1 : 0, teamId, null, false, "");
    }

    public static void show(String title, String sub, boolean team, int color, int rel, @Nullable UUID teamId,
                            @Nullable UUID owner, boolean server, String message) {
        msg = message == null ? "" : message;
        // rel 2 is enemy and 1 is ally; any other value sets neither flag.
        enemy = rel == 2;
        boolean ally = rel == 1;
        TerritoryIntroOverlay.teamId = teamId;
        TerritoryIntroOverlay.owner = owner;
        TerritoryIntroOverlay.title = title;
        TerritoryIntroOverlay.sub = sub;
        TerritoryIntroOverlay.team = team;
        // Forces full opacity so callers may pass plain RGB, e.g. 0x3366CC becomes 0xFF3366CC.
        TerritoryIntroOverlay.color = color | 0xFF000000;
        TerritoryIntroOverlay.ally = ally;
        TerritoryIntroOverlay.server = server;
        // Calling show() mid-run restarts the whole timeline from zero.
        start = System.currentTimeMillis();
        impactPlayed = false;
        // Unseeded Random, so each show() lays the sparks out differently.
        Random r = new Random();
        for (float[] s : SPARKS) {
            s[0] = (r.nextFloat() - 0.5f) * 70;      // start x offset
            s[1] = 18 + r.nextFloat() * 34;          // initial rise speed
            s[2] = r.nextFloat() * 500;               // start delay ms
            s[3] = 1 + r.nextInt(2);                  // size
            s[4] = (r.nextFloat() - 0.5f) * 14;      // drift
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_5496_(SoundEvents.f_12496_, 0.32f, 0.85f);
    }

    private static float clamp01(float x) {
        return Mth.m_14036_(x, 0f, 1f);
    }

    private static float easeOut(float x) {
        x = clamp01(x);
        // Cubic ease-out 1 - (1 - x)^3: at x = 0.5 it gives 0.875, so most of the motion happens
        // early.
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    private static float easeOutBack(float x) {
        x = clamp01(x);
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        float k = x - 1f;
        // Ease with overshoot. It gives 0 at x = 0 and 1 at x = 1, but passes above 1 in between,
        // e.g. x = 0.8 gives k = -0.2 and about 1.0465.
        return 1f + c3 * k * k * k + c1 * k * k;
    }

    /** Brighten dim fills towards readable without losing hue identity. */
    private static int readable(int argb) {
        // Rec. 601 luminance weights. Colours at or above 0.45 are returned unchanged but without
        // alpha. Darker ones are mixed towards white by up to 60%, e.g. pure black (lum 0, k =
        // 0.6) becomes 153,153,153.
        int r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
        float lum = (0.299f * r + 0.587f * gg + 0.114f * b) / 255f;
        if (lum >= 0.45f) return argb & 0xFFFFFF;
        float k = (0.45f - lum) / 0.45f * 0.6f; // mix towards white, keep hue
        r = (int) (r + (255 - r) * k);
        gg = (int) (gg + (255 - gg) * k);
        b = (int) (b + (255 - b) * k);
        return (r << 16) | (gg << 8) | b;
    }

    private static int lighter(int rgb, float k) {
        // Moves each channel a fraction k of the way to 255 and drops alpha: k = 0 keeps the
        // colour and k = 1 gives white.
        int r = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return ((int) (r + (255 - r) * k) << 16) | ((int) (gg + (255 - gg) * k) << 8) | (int) (b + (255 - b) * k);
    }

    public void render(GuiGraphics g, float partialTick, int sw, int sh) {
        if (start < 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        long t = System.currentTimeMillis() - start;
        // Clearing start here makes later frames exit at the first check.
        if (t > DURATION) { start = -1; return; }
        // Example: t = 5950 gives outP = 450 / 900 = 0.5, so fade = 1 - 0.875 = 0.125.
        float outP = t > DURATION - OUT ? (t - (DURATION - OUT)) / (float) OUT : 0f;
        float fade = 1f - easeOut(outP);
        if (fade <= 0.01f) return;
        Font font = mc.f_91062_;
        int textCol = readable(color);
        int cx = sw / 2;
        // During fade-out the whole layout rises by up to 16 px.
        float lift = easeOut(outP) * 16;
        int cy = (int) (sh * 0.26f - lift);     // anchor at ~26% of the screen height
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // ---- dark backdrop band ----
        int bandA = (int) (155 * easeOut(t / 500f) * fade);
        // Band alpha reaches 155 over the first 500 ms. Its two halves meet at cy - 8, with alpha
        // rising from 0 to bandA above that line and falling back to 0 below it.
        if (bandA > 2) {
            g.m_280024_(0, cy - 70, sw, cy - 8, Gfx.withAlpha(0, 0), Gfx.withAlpha(0, bandA));
            g.m_280024_(0, cy - 8, sw, cy + 62, Gfx.withAlpha(0, bandA), Gfx.withAlpha(0, 0));
        }

        // ---- light sweep ----
        Gfx.beginBatch();
        // The sweep runs from t = 150 to t = 1250.
        float sweep = (t - 150) / 1100f;
        if (sweep > 0 && sweep < 1) {
            // sx moves from -120 to sw + 120, so the streak enters and leaves off screen.
            float sx = -120 + easeOut(sweep) * (sw + 240);
            // Draws 24 strips, each 4 px wide, trailing left of sx. Their alpha falls from 38 at
            // the leading strip towards about 1.6, and the whole streak dims as the sweep
            // progresses.
            for (int i = 0; i < 24; i++) {
                float d = i * 4f;
                int a = (int) ((1f - i / 24f) * 38 * fade * (1f - sweep));
                if (a > 0) Gfx.fill(g, sx - d - 4, cy - 50, sx - d, cy + 46,
                        Gfx.withAlpha(lighter(color & 0xFFFFFF, 0.6f), a));
            }
        }

        // ---- medallion: scale and rotate in, overshoot on landing ----
        float ep = (t - 80) / 620f;
        float ex = cx, ey = cy - 26;
        // The emblem starts at t = 80 and ep reaches 1 at t = 700.
        if (ep > 0) {
            float s = Mth.m_14179_(easeOutBack(ep), 2.8f, 1f);
            // Rotation starts at -28 degrees and eases to 0, e.g. ep = 0.5 gives (1 - 0.875) * -28
            // = -3.5.
            float rot = (1f - easeOut(ep)) * -28f;
            // Full opacity already at ep = 0.4, i.e. t = 328.
            float ea = clamp01(ep * 2.5f) * fade;
            drawEmblemBack(g, ex, ey, s, rot, ea);
            // The batch is ended between the frame and the face so the face is drawn after the
            // batched frame fills. Both branches end it, so a fresh batch starts below.
            Gfx.endBatch();
            drawEmblemFront(g, ex, ey, s, rot, ea);
        } else Gfx.endBatch();
        Gfx.beginBatch();

        // ---- impact: expanding rings + sparks ----
        float rp = (t - 640) / 750f;
        if (rp > 0 && !impactPlayed) {
            impactPlayed = true;
            if (mc.f_91074_ != null) mc.f_91074_.m_5496_(SoundEvents.f_144243_, 0.9f, 0.7f);
        }
        if (rp > 0 && rp < 1) {
            // The outer ring grows from 24 to 68 px while its alpha falls from 210 to 0. The white
            // inner ring, at 70% of that size, only shows for the first 60% of the impact (t = 640
            // to 1090).
            float size = 24 + easeOut(rp) * 44;
            int a = (int) ((1f - rp) * 210 * fade);
            diamondOutline(g, ex, ey, size, 2f, Gfx.withAlpha(lighter(color & 0xFFFFFF, 0.35f), a));
            if (rp < 0.6f) diamondOutline(g, ex, ey, size * 0.7f, 1f,
                    Gfx.withAlpha(0xFFFFFF, (int) ((0.6f - rp) / 0.6f * 160 * fade)));
        }
        if (t > 650) {
            for (float[] sp : SPARKS) {
                // Each spark waits its own 0 to 500 ms delay after t = 650, then lives 1.6 s.
                float lt = (t - 650 - sp[2]) / 1000f;
                if (lt <= 0 || lt > 1.6f) continue;
                float px = ex + sp[0] + sp[4] * lt;
                // Sparks rise at sp[1] px per second, plus an accelerating 6·lt² term. Example:
                // speed 30 at lt = 1 gives py = ey + 14 - 30 - 6 = ey - 22.
                float py = ey + 14 - sp[1] * lt - 6 * lt * lt;
                // While lt <= 0.6 the clamp gives 1, so alpha stays at about 143. It then falls
                // linearly, e.g. lt = 1.2 gives 0.4 / 1.6 * 230 ≈ 57.
                int a = (int) (clamp01(1.6f - lt) / 1.6f * 230 * fade);
                Gfx.fill(g, px, py, px + sp[3], py + sp[3], Gfx.withAlpha(lighter(color & 0xFFFFFF, 0.5f), a));
            }
        }

        // ---- header ----
        Component headC = Component.m_237115_(enemy ? "raffmansmap.intro.enemy" : ally ? "raffmansmap.intro.ally"
                : server ? "raffmansmap.intro.server" : team ? "raffmansmap.intro.team" : "raffmansmap.intro.player");
        // Key priority is enemy, then ally, then server, then team, then player.
        String head = headC.getString();
        // The header starts at t = 420 and settles over 800 ms.
        float hp = (t - 420) / 800f;
        int headY = cy + 10;
        float headHalf = 0;
        if (hp > 0) {
            // letter spacing tightens while the header fades in
            float spacing = 1f + (1f - easeOut(hp)) * 7f;
            // Alpha reaches its 215 peak at hp = 0.625, i.e. t = 920.
            int ha = (int) (clamp01(hp * 1.6f) * 215 * fade);
            float total = 0;
            for (int i = 0; i < head.length(); i++)
                total += font.m_92895_(String.valueOf(head.charAt(i))) + (i > 0 ? spacing : 0);
            // headHalf is set even when the header is still too faint to draw, so the line wipes
            // below stay placed beside it.
            headHalf = total / 2f;
            if (ha > 4) {
                float x = cx - total / 2f;
                for (int i = 0; i < head.length(); i++) {
                    String ch = String.valueOf(head.charAt(i));
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(x, headY, 0);
                    // Enemy headers use a red tone; all others use a light grey.
                    text(g, font, ch, 0, 0, Gfx.withAlpha(enemy ? 0xFF6B5E : 0xDDE3EC, ha), true);
                    g.m_280168_().m_85849_();
                    x += font.m_92895_(ch) + spacing;
                }
            }
        }
        // flanking line wipes
        float lp = easeOut((t - 560) / 850f);
        // The wipes start at t = 560. Their length is capped at 150 px or at the space beside the
        // header minus 30, clamped at 0. Example: sw = 320 and headHalf = 40 give 160 - 40 - 30 =
        // 90.
        if (lp > 0.01f) {
            float maxLen = Math.min(150f, sw / 2f - headHalf - 30);
            float len = lp * Math.max(0, maxLen);
            int la = (int) (220 * fade);
            int lc = Gfx.withAlpha(color & 0xFFFFFF, la);
            float y = headY + 4;
            Gfx.fill(g, cx - headHalf - 8 - len, y - 0.5f, cx - headHalf - 8, y + 0.5f, lc);
            Gfx.fill(g, cx + headHalf + 8, y - 0.5f, cx + headHalf + 8 + len, y + 0.5f, lc);
            // End diamonds appear only once a line is longer than 4 px.
            if (len > 4) {
                diamondFill(g, cx - headHalf - 8 - len, y, 3, lc);
                diamondFill(g, cx + headHalf + 8 + len, y, 3, lc);
            }
        }
        // main title: big, letter-by-letter, outlined, each letter starting lighter then settling on the hue
        float scale = 2.6f;
        int titleY = cy + 32;
        int tw = font.m_92895_(title);
        if (t > 700) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, titleY, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);
            // Offsets here are in unscaled font units because the 2.6 scale is applied after the
            // translation.
            float x = -tw / 2f;
            for (int i = 0; i < title.length(); i++) {
                String ch = String.valueOf(title.charAt(i));
                // Each letter starts 42 ms after the previous one and fades in over 230 ms. A
                // 10-letter title starts its last letter at 1078 ms and is complete at 1308 ms.
                float cp = (t - 700 - i * 42f) / 230f;
                int cw = font.m_92895_(ch);
                if (cp > 0) {
                    float a = clamp01(cp) * fade;
                    // Each letter drops into place from 5 px above.
                    float dy = (1f - easeOut(cp)) * -5f;
                    int ia = (int) (a * 255);
                    if (ia > 4) {
                        g.m_280168_().m_85836_();
                        g.m_280168_().m_252880_(x, -4 + dy, 0);
                        int outline = Gfx.withAlpha(0, (int) (a * 150));
                        // outline then fill (fill bleed = lighter)
                        text(g, font, ch, -1, 0, outline, false);
                        // The four 1-px offsets around the glyph form its dark outline.
                        text(g, font, ch, 1, 0, outline, false);
                        text(g, font, ch, 0, -1, outline, false);
                        text(g, font, ch, 0, 1, outline, false);
                        // The lightening is 0.8 at cp = 0 and falls to 0 at cp = 0.5.
                        int col = cp < 0.5f ? lighter(textCol, (0.5f - cp) * 1.6f) : textCol;
                        text(g, font, ch, 0, 0, Gfx.withAlpha(col, ia), false);
                        g.m_280168_().m_85849_();
                    }
                }
                // x advances even for letters not yet visible, so later letters keep their final
                // positions.
                x += cw;
            }
            g.m_280168_().m_85849_();
        }
        // sub line
        if (!sub.isEmpty()) {
            // The subtitle waits for the typing to finish: with 10 letters it starts at 1300 + 420
            // = 1720 ms and takes 600 ms to appear.
            float sp = (t - 1300 - title.length() * 42f) / 600f;
            int a = (int) (clamp01(sp) * 235 * fade);
            if (a > 4) {
                Component s = Component.m_237110_("raffmansmap.intro.sub", sub);
                int w = font.m_92852_(s);
                int sa = Gfx.withAlpha(0xFFFFFF, a);
                font.m_272077_(s, cx - w / 2f, titleY + 18, sa, true, g.m_280168_().m_85850_().m_252922_(),
                        g.m_280091_(), Font.DisplayMode.NORMAL, 0, 15728880);
            }
        }
        // flavour quote (always typed)
        if (!msg.isEmpty()) {
            // The quote starts at 1500 ms plus 42 ms per title letter, plus 250 ms more when a
            // subtitle is shown.
            long mStart = 1500 + title.length() * 42L + (sub.isEmpty() ? 0 : 250);
            float mp = (t - mStart) / 900f;
            // Reaches full alpha halfway through its 900 ms span, i.e. after 450 ms.
            int a = (int) (clamp01(mp * 2f) * 240 * fade);
            if (a > 4) {
                String plain = ChatFormatting.m_126649_(msg);
                // One more character appears every 22 ms, counted on plain.
                int shownChars = Math.min(plain.length(), (int) ((t - mStart) / 22));
                String full = "\u201e" + msg + "\u201c";
                int w = font.m_92895_(full);
                // When the quoted text is wider than sw - 40, it is cut to a width of sw - 50,
                // followed by "...".
                if (w > sw - 40) { full = font.m_92834_(full, sw - 50) + "..."; w = font.m_92895_(full); }
                int my = titleY + (sub.isEmpty() ? 20 : 32);
                // A dark box at 100/255 of the text alpha, with a 1-px team-coloured bar on its
                // left edge.
                Gfx.fill(g, cx - w / 2f - 6, my - 3, cx + w / 2f + 6, my + 11, Gfx.withAlpha(0, a * 100 / 255));
                Gfx.fill(g, cx - w / 2f - 6, my - 3, cx - w / 2f - 5, my + 11, Gfx.withAlpha(color & 0xFFFFFF, a));
                // partial is the part of full that fits the width of the opening quote plus the
                // typed characters, with 1 px of slack. Once typing is done, full is used so the
                // closing quote and any "..." appear.
                String partial = font.m_92834_(full, font.m_92895_("\u201e" + plain.substring(0, Math.max(0, shownChars))) + 1);
                if (shownChars >= plain.length()) partial = full;
                text(g, font, partial, cx - w / 2f, my, Gfx.withAlpha(0xFFFFFF, a), true);
            }
        }
        Gfx.endBatch();
        g.m_280262_();
    }

    private static void text(GuiGraphics g, Font font, String s, float x, float y, int argb, boolean shadow) {
        // Glyphs with alpha under 4 are skipped entirely.
        if ((argb >>> 24 & 0xFF) < 4) return;
        font.m_271703_(s, x, y, argb, shadow, g.m_280168_().m_85850_().m_252922_(), g.m_280091_(),
                Font.DisplayMode.NORMAL, 0, 15728880);
    }

    /** Diamond frame + team hue, drawn before the emblem face. */
    private static void drawEmblemBack(GuiGraphics g, float x, float y, float scale, float rotDeg, float alpha) {
        // Returns early below alpha 4, so the frame and face are never drawn near-invisible.
        int a = (int) (alpha * 255);
        if (a < 4) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotDeg));
        g.m_280168_().m_85841_(scale, scale, 1f);
        // After the shared rotation and scale, an extra 45 degrees turns the squares into
        // diamonds. They nest from outside in: shadow (half-size 21), team-colour border (19),
        // dark fill (17) and a faint tint (15).
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45));
        Gfx.fill(g, -21, -21, 21, 21, Gfx.withAlpha(0, (int) (alpha * 110)));
        Gfx.fill(g, -19, -19, 19, 19, Gfx.withAlpha(color & 0xFFFFFF, a));
        Gfx.fill(g, -17, -17, 17, 17, Gfx.withAlpha(0x14181F, (int) (alpha * 235)));
        Gfx.fill(g, -15, -15, 15, 15, Gfx.withAlpha(lighter(color & 0xFFFFFF, 0.15f) & 0xFFFFFF, (int) (alpha * 60)));
        g.m_280168_().m_85849_();
    }

    private static void drawEmblemFront(GuiGraphics g, float x, float y, float scale, float rotDeg, float alpha) {
        int a = (int) (alpha * 255);
        if (a < 4) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotDeg));
        g.m_280168_().m_85841_(scale, scale, 1f);
        RenderSystem.enableBlend();
        // The face gets the same rotation and scale as the frame but no extra 45 degrees, so the
        // logo stays upright.
        ResourceLocation logo = teamId == null ? null : TeamArtTextures.logo(teamId);
        int size = 22; // logical size before scaling
        // Set to 1,1,1,alpha for the logo or face and reset to 1,1,1,1 afterwards, so the icon and
        // later drawing are not affected.
        g.m_280246_(1, 1, 1, alpha);
        if (logo != null) {
            g.m_280411_(logo, -size / 2, -size / 2, size, size, 0, 0, 16, 16, 16, 16);
        } else if (!team && !server && owner != null) {
            PlayerFaceRenderer.m_280354_(g, MapView.skinOf(owner), -size / 2, -size / 2, size);
        }
        g.m_280246_(1, 1, 1, 1);
        // This is exactly the case where neither the logo nor the face was drawn. Icon priority is
        // crown (server), then sword (enemy), then handshake (ally), otherwise shield.
        if (logo == null && (team || server || owner == null)) {
            Icon icon = server ? Icon.CROWN : enemy ? Icon.SWORD : ally ? Icon.HANDSHAKE : Icon.SHIELD;
            icon.draw(g, -9, -9, 18, Gfx.withAlpha(lighter(color & 0xFFFFFF, 0.4f), a));
        }
        g.m_280168_().m_85849_();
    }

    private static void diamondOutline(GuiGraphics g, float x, float y, float size, float thick, int argb) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45));
        float h = size / 2f;
        // The top and bottom strips span the full width, and the side strips fit between them, so
        // corners are not painted twice and stay at the same alpha.
        Gfx.fill(g, -h, -h, h, -h + thick, argb);
        Gfx.fill(g, -h, h - thick, h, h, argb);
        Gfx.fill(g, -h, -h + thick, -h + thick, h - thick, argb);
        Gfx.fill(g, h - thick, -h + thick, h, h - thick, argb);
        g.m_280168_().m_85849_();
    }

    private static void diamondFill(GuiGraphics g, float x, float y, float r, int argb) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45));
        // A filled square with half-side r, turned 45 degrees into a diamond.
        Gfx.fill(g, -r, -r, r, r, argb);
        g.m_280168_().m_85849_();
    }
}
