/*
 * Keeps the client's list of team pings and draws them on maps, and also turns intruder alert tags
 * into chat messages. Pings arrive as tags through received, which keeps one per sender, and
 * active prunes those older than LIFETIME and returns a snapshot. drawOnMap filters that snapshot
 * by dimension, projects each ping and draws it through drawMarker and ring. pingLook and send go
 * the other way, packing a position into a tag for RANetwork.action. The static list is guarded by
 * the class monitor, shared by the synchronized methods and the block in received.
 */
package com.evsania.detailedmap.client;

import com.mojang.math.Axis;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.gui.Gfx;
import com.evsania.detailedmap.client.map.EntityMarkers;
import com.evsania.detailedmap.network.RANetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Temporary team pings shown on the map -- a pulsing world-space marker
 * with the sender's name and colour.
 */
public final class Pings {

    /**
     * Lifetime in milliseconds (25 s); age divides by it, so a ping runs from 0 when created to 1
     * at expiry.
     */
    public static final long LIFETIME = 25_000L;

    public static final class Ping {
        public final UUID sender;
        public final String name;
        public final String dim;
        public final int x, y, z;
        public final int color; // ARGB
        public final long time;

        Ping(UUID sender, String name, String dim, int x, int y, int z, int color) {
            this.sender = sender;
            this.name = name;
            this.dim = dim;
            this.x = x;
            this.y = y;
            this.z = z;
            // Alpha is forced opaque whatever the tag held, e.g. 0x3366CC becomes 0xFF3366CC.
            this.color = color | 0xFF000000;
            // Stamped on construction, so the lifetime counts from when this client received the
            // ping.
            this.time = System.currentTimeMillis();
        }

        public float age() {
            // Fraction of the lifetime used, e.g. 12.5 s old gives 0.5; it can pass 1 until active
            // prunes the ping.
            return (System.currentTimeMillis() - time) / (float) LIFETIME;
        }
    }

    private static final List<Ping> PINGS = new ArrayList<>();

    private Pings() {
    }

    /**
     * Prunes, then returns a copy, so callers iterate without holding the lock and can't change
     * the shared list.
     */
    public static synchronized List<Ping> active() {
        long now = System.currentTimeMillis();
        PINGS.removeIf(p -> now - p.time > LIFETIME);
        return new ArrayList<>(PINGS);
    }

    public static synchronized void clear() {
        PINGS.clear();
    }

    public static void send(String dim, int x, int y, int z) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("dim", dim);
        t.m_128405_("x", x);
        t.m_128405_("y", y);
        t.m_128405_("z", z);
        RANetwork.action("ping", t);
    }

    /**
     * Ping wherever the player is looking; does nothing unless the server
     * has the mod.
     */
    public static void pingLook(Minecraft mc) {
        // Needs both a player and a level, and a server that ClientState reports as having the
        // mod.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !ClientState.serverHasMod) {
            return;
        }
        HitResult hr = mc.f_91074_.m_19907_(256.0, 1f, false);
        Vec3 at;
        // A block hit and any other hit take their point differently; both give a Vec3 that is
        // floored to block coordinates below.
        if (hr instanceof BlockHitResult bhr && hr.m_6662_() == HitResult.Type.BLOCK) {
            at = Vec3.m_82512_(bhr.m_82425_().m_121945_(bhr.m_82434_()));
        } else {
            at = hr.m_82450_();
        }
        // Math.floor, not an int cast, so negative coordinates round down: -0.5 becomes -1, not 0.
        send(mc.f_91073_.m_46472_().m_135782_().toString(),
                (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82480_), (int) Math.floor(at.f_82481_));
    }

    public static void received(CompoundTag t) {
        // A tag without a "u" sender id is ignored.
        if (!t.m_128403_("u")) return;
        Ping p = new Ping(t.m_128342_("u"), t.m_128461_("n"), t.m_128461_("dim"),
                t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z"), t.m_128451_("col"));
        synchronized (Pings.class) {
            // A new ping from the same sender replaces the old one, which also restarts the
            // lifetime.
            PINGS.removeIf(o -> o.sender.equals(p.sender)); // one ping per player
            PINGS.add(p);
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && RAConfig.CLIENT.pingSound.get()) {
            mc.f_91074_.m_5496_(SoundEvents.f_12216_.m_203334_(), 0.7f, 1.6f);
        }
    }

    // ---- intruder alerts ---------------------------------------------------

    public static void alert(CompoundTag t) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !RAConfig.CLIENT.intruderAlertsClient.get()) {
            return;
        }
        // The enemy flag picks the colours, the leading symbol, the translation key and the sound
        // pitch (0.5 for enemies, 1 otherwise).
        boolean enemy = t.m_128471_("enemy");
        MutableComponent who = Component.m_237113_(t.m_128461_("n"))
                .m_130940_(enemy ? ChatFormatting.RED : ChatFormatting.YELLOW);
        // The bracketed grey team tag is appended only when "tn" is non-empty.
        if (!t.m_128461_("tn").isEmpty()) {
            who = who.m_7220_(Component.m_237113_(" [" + t.m_128461_("tn") + "]")
                    .m_130940_(ChatFormatting.GRAY));
        }
        Component msg = Component.m_237113_(enemy ? "\u2694 " : "\u26a0 ")
                .m_130940_(enemy ? ChatFormatting.DARK_RED : ChatFormatting.GOLD)
                .m_7220_(Component.m_237110_(
                        enemy ? "raffmansmap.alert.enemy" : "raffmansmap.alert.stranger",
                        who, t.m_128451_("x"), t.m_128451_("z"))
                        .m_130940_(enemy ? ChatFormatting.RED : ChatFormatting.GOLD));
        // The same component is passed to two separate GUI calls.
        mc.f_91065_.m_93076_().m_93785_(msg);
        mc.f_91065_.m_93063_(msg, false);
        if (RAConfig.CLIENT.intruderSound.get()) {
            mc.f_91074_.m_5496_(SoundEvents.f_12210_.m_203334_(), 1f, enemy ? 0.5f : 1f);
        }
    }

    // ---- drawing -----------------------------------------------------------

    /** The map marker: pulsing diamond in the ping colour, white ring, coloured core. */
    public static void drawMarker(GuiGraphics g, float sx, float sy, Ping p, float scale) {
        float age = p.age();
        // Pulse phase repeats every 1200 ms, running from 0 to just under 1.
        float pulse = ((System.currentTimeMillis() - p.time) % 1200) / 1200f;
        // Fully opaque for the first three quarters of the lifetime, then a linear fade: age 0.875
        // gives 127, age 1 gives 0.
        int a = (int) (255 * Math.min(1f, (1f - age) * 4f));
        // Nearly invisible markers are skipped entirely.
        if (a < 8) return;
        // The outer ring grows from 4 to 14 px (times scale) as its alpha falls to 0, which makes
        // it look like it is expanding outward.
        float r = (4f + pulse * 10f) * scale;
        int ringA = (int) (a * (1f - pulse));
        ring(g, sx, sy, r, Math.max(1f, scale), Gfx.withAlpha(p.color & 0xFFFFFF, ringA));
        ring(g, sx, sy, 5f * scale, Math.max(1f, scale), Gfx.withAlpha(0xFFFFFF, a));
        Gfx.fill(g, sx - 2 * scale, sy - 2 * scale, sx + 2 * scale, sy + 2 * scale,
                Gfx.withAlpha(p.color & 0xFFFFFF, a));
    }

    /** A diamond outline of the given half-diagonal and thickness. */
    private static void ring(GuiGraphics g, float cx, float cy, float r, float t, int argb) {
        // Push and pop keep the translate and rotate local to this ring.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45));
        // The 45 degree rotation turns an axis-aligned square into a diamond, and dividing by
        // about √2 makes the half-diagonal equal r, e.g. r = 14 gives h ≈ 9.9.
        float h = r / 1.414f;
        Gfx.fill(g, -h, -h, h, -h + t, argb);
        Gfx.fill(g, -h, h - t, h, h, argb);
        // The side strips run only between the top and bottom strips, so no corner is filled twice
        // and translucent corners don't come out darker.
        Gfx.fill(g, -h, -h + t, -h + t, h - t, argb);
        Gfx.fill(g, h - t, -h + t, h, h - t, argb);
        g.m_280168_().m_85849_();
    }

    /** Draw all same-dimension pings on a map. */
    public static void drawOnMap(GuiGraphics g, EntityMarkers.Projector proj,
                                 String dim, int x, int y, int w, int h, boolean small) {
        List<Ping> list = active();
        if (list.isEmpty()) return;
        Font font = Minecraft.m_91087_().f_91062_;
        for (Ping p : list) {
            // Pings from other dimensions are skipped.
            if (!p.dim.equals(dim)) continue;
            // Projects the block centre, and a null result means the projector rejected the point.
            float[] s = proj.project(p.x + 0.5, p.y, p.z + 0.5);
            if (s == null) continue;
            // Pings don't vanish at the map edge -- pin them to it.
            float sx = Math.max(x + 4, Math.min(x + w - 4, s[0]));
            float sy = Math.max(y + 4, Math.min(y + h - 4, s[1]));
            drawMarker(g, sx, sy, p, small ? 0.8f : 1.2f);
            // Name labels appear only on large maps, on a dark box 10 px tall below the marker,
            // sized to the text width plus 2 px on each side.
            if (!small) {
                int tw = font.m_92895_(p.name);
                g.m_280509_(Math.round(sx) - tw / 2 - 2, Math.round(sy) + 9, Math.round(sx) + tw / 2 + 2,
                        Math.round(sy) + 19, 0x90000000);
                g.m_280056_(font, p.name, Math.round(sx) - tw / 2, Math.round(sy) + 10, 0xFFFFFFFF, false);
            }
        }
    }
}
