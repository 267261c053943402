/*
 * Enumerates waypoint marker kinds, each pairing a default colour, held as a signed ARGB int, with
 * the name of the glyph drawn for it. The glyph name can differ from the constant name, as DEATH
 * uses SKULL and FIGHT uses SWORD.
 */
package com.evsania.detailedmap.data;

import java.util.Locale;

/**
 * Waypoint markers, each with a default color and a glyph name.
 */
public enum WaypointIcon {
    GENERIC(-2039584, "WAYPOINT"),
    HOME(-11549705, "HOME"),
    ORE(-14235942, "ORE"),
    DANGER(-22746, "DANGER"),
    BOSS(-1754827, "BOSS"),
    BASE(-10044566, "BASE"),
    DEATH(-5194043, "SKULL"),
    STAR(-10929, "STAR"),
    HEART(-1023342, "HEART"),
    FLAG(-1092784, "FLAG"),
    GEM(-11677471, "GEM"),
    MINE(-6190977, "PICKAXE"),
    FIGHT(-1739917, "SWORD"),
    SHIELD(-7297874, "SHIELD"),
    CHEST(-2644389, "CHEST"),
    TREE(-8271996, "TREE"),
    FARM(-5319295, "SPROUT"),
    ANIMALS(-18611, "PAW"),
    WATER(-10177034, "DROP"),
    CAVE(-6381922, "CAVE"),
    MOUNTAIN(-4412764, "MOUNTAIN"),
    PORTAL(-5011201, "PORTAL"),
    END(-3238952, "ENDEYE"),
    CASTLE(-5194043, "CASTLE"),
    VILLAGE(-13184, "HANDSHAKE"),
    BED(-1074534, "BED"),
    HARBOR(-11549705, "ANCHOR"),
    FIRE(-36797, "FLAME"),
    FISH(-8331542, "FISH"),
    KEY(-8062, "KEY"),
    WAYSTONE(-6982195, "WAYSTONE");

    public final int defaultColor;
    public final String glyph;

    WaypointIcon(int defaultColor, String glyph) {
        this.defaultColor = defaultColor;
        this.glyph = glyph;
    }

    /**
     * Matches the constant name, not the glyph, ignoring case. Waypoint stores icon.name(), so
     * renaming a constant makes saved waypoints load as GENERIC.
     */
    public static WaypointIcon byName(String s) {
        for (WaypointIcon i : values()) {
            if (i.name().equalsIgnoreCase(s)) {
                return i;
            }
        }
        return GENERIC;
    }

    /**
     * The key uses the lowercased constant name, e.g. FIGHT gives a key ending in .wpicon.fight.
     */
    public String langKey() {
        return "raffmansmap.wpicon." + name().toLowerCase(Locale.ROOT);
    }
}
