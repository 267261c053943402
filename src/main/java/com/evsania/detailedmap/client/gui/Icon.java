package com.evsania.detailedmap.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.data.ClaimFlag;
import com.evsania.detailedmap.data.ClaimProtect;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.TeamStance;
import com.evsania.detailedmap.data.WaypointIcon;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The icon atlas — a single 256×256 texture holding a 16×16 grid of 16×16 cells, one glyph
 * per cell. Cells are tinted at draw time with {@link GuiGraphics#m_280246_ setColor}, so one
 * glyph adapts to any colour.
 *
 * <p>Glyph placement is by the enum's ordinal in the grid — declaration order is
 * therefore part of the asset contract.</p>
 */
public enum Icon {
    /**
     * Glyphs are placed by ordinal, so inserting or reordering a constant moves every later glyph
     * in the atlas; new constants belong at the end.
     */
    MAP, MINIMAP, TEAM, CLAIM, SETTINGS,            // 0–4   navigation
    WAYPOINT, HOME, ORE, DANGER, BOSS, BASE,        // 5–10  waypoint categories
    PLUS, MINUS, CLOSE, CHECK, LAYERS, CUBE, EYE,   // 11–17 controls
    DOOR, CHEST, LEVER, HAMMER, PICKAXE,            // 18–22 claim flags
    HANDSHAKE, CROWN, STAR, PERSON, SPROUT,         // 23–27 team
    ARROW_UP, ARROW_DOWN, TRASH, PENCIL, BACK,      // 28–32 controls
    COMPASS,                                         // 33    HUD
    CLOUD, MAIL, BOLT, SWORD, KEY, EXIT,            // 34–39 weather / teams
    PAW, GLOBE, CAVE, FLAME, ENDEYE,                // 40–44 claim rules
    GRID, SHARE, PALETTE, DOT, RING,                // 45–49 HUD controls
    DROP, SHIELD, PISTON, HAND, CURSOR,             // 50–54 claim rules
    ANCHOR, SKULL, TREE, HEART, FLAG,               // 55–59 waypoint categories
    PORTAL, MOUNTAIN, GEM, WAYSTONE, CASTLE,        // 60–64 waypoint categories
    BED, FISH, CLOCK, DOWNLOAD, CHAT, MOVE;         // 65–70 waypoint categories + HUD

    public static final ResourceLocation ATLAS = RaffmansMap.id("textures/gui/icons.png");
    private static final int CELL = 16;
    private static final int COLUMNS = 16;

    /**
     * Cell origin from the ordinal, e.g. COMPASS (33): u = (33 % 16) * 16 = 16, v = (33 / 16) * 16
     * = 32. The 16×16 grid holds 256 cells.
     */
    public int u() { return (ordinal() % COLUMNS) * CELL; }
    public int v() { return (ordinal() / COLUMNS) * CELL; }

    /** Draws this icon at {@code (x, y)}, {@code size} px square, tinted {@code argb}, with a shadow. */
    public void draw(GuiGraphics g, int x, int y, int size, int argb) {
        draw(g, x, y, size, argb, true);
    }
    /**
     * As {@link #draw(GuiGraphics, int, int, int, int)}; {@code shadowed} draws a 1 px dark
     * drop-shadow underneath.
     */
    public void draw(GuiGraphics g, int x, int y, int size, int argb, boolean shadowed) {
        // The shadow alpha scales with the icon's alpha, so a half-transparent icon gets a fainter
        // shadow, e.g. alpha 0x80 gives a ≈ 0.50 and shadow ≈ 0.28.
        float a = ((argb >>> 24) & 0xFF) / 255f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shadow goes first, 1 px right and down, so the icon itself lands on top of it.
        if (shadowed) {
            g.m_280246_(0f, 0f, 0f, 0.55f * a);
            g.m_280411_(ATLAS, x + 1, y + 1, size, size, u(), v(), CELL, CELL, 256, 256);
        }
        g.m_280246_(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, a);
        g.m_280411_(ATLAS, x, y, size, size, u(), v(), CELL, CELL, 256, 256);
        // Restores opaque white so this tint does not carry into later drawing.
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    /** Draws centred on {@code (cx, cy)} with the given colour. */
    public void drawCentered(GuiGraphics g, float cx, float cy, int size, int argb) {
        // Drawing at (0, 0) inside an offset frame keeps a float centre unrounded, e.g. size 12
        // centred at (50.5, 20) starts at (44.5, 14).
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx - size / 2f, cy - size / 2f, 0);
        draw(g, 0, 0, size, argb);
        g.m_280168_().m_85849_();
    }

    public static Icon of(TeamStance s) {
        return switch (s) {
            case PASSIVE -> HEART;
            case AGGRESSIVE -> FLAME;
            // Any stance other than PASSIVE or AGGRESSIVE shares the SHIELD glyph and grey colour
            // below.
            default -> SHIELD;
        };
    }

    public static int stanceColor(TeamStance s) {
        return switch (s) {
            case PASSIVE -> 0xFF81C784;
            case AGGRESSIVE -> 0xFFFF7043;
            default -> 0xFFB0BEC5;
        };
    }

    /**
     * A lazy cache indexed by WaypointIcon ordinal; a null slot means that entry is not resolved
     * yet.
     */
    private static final Icon[] WAYPOINT_GLYPHS = new Icon[WaypointIcon.values().length];

    public static Icon of(WaypointIcon w) {
        Icon i = WAYPOINT_GLYPHS[w.ordinal()];
        if (i == null) {
            // Resolved by glyph name and cached; unknown names fall back to WAYPOINT.
            try {
                // valueOf needs an exact, case-sensitive constant name.
                i = valueOf(w.glyph);
            } catch (IllegalArgumentException e) {
                i = WAYPOINT;
            }
            WAYPOINT_GLYPHS[w.ordinal()] = i;
        }
        return i;
    }

    /**
     * These switches have no default, so adding a constant to Rank, ClaimFlag, ClaimProtect or
     * TeamPerm stops compilation until it is mapped here.
     */
    public static Icon of(Rank r) {
        return switch (r) {
            case LEADER -> CROWN;
            case OFFICER -> STAR;
            case MEMBER -> PERSON;
            case RECRUIT -> SPROUT;
        };
    }

    public static Icon of(ClaimFlag f) {
        return switch (f) {
            case BREAK -> PICKAXE;
            case PLACE -> HAMMER;
            case CONTAINERS -> CHEST;
            case DOORS -> DOOR;
            case SWITCHES -> LEVER;
            case ENTITIES -> PAW;
            case PICKUP -> HAND;
            case TELEPORT -> ENDEYE;
        };
    }

    public static Icon of(ClaimProtect p) {
        return switch (p) {
            case EXPLOSIONS -> DANGER;
            case FIRE -> FLAME;
            case LIQUIDS -> DROP;
            case PISTONS -> PISTON;
            case MOB_GRIEF -> BOSS;
            case PVP -> SWORD;
        };
    }

    public static Icon of(TeamPerm p) {
        return switch (p) {
            case CLAIM -> CLAIM;
            case CLAIM_SETTINGS -> KEY;
            case INVITE -> MAIL;
            case KICK -> EXIT;
            case PROMOTE -> ARROW_UP;
            case ALLIANCES -> HANDSHAKE;
            case WAYPOINTS -> WAYPOINT;
        };
    }
}
