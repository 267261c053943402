/*
 * Names the three team-wide stances and maps a stored index or name back to one.
 */
package com.evsania.detailedmap.data;

import java.util.Locale;

/** The team-wide stance; unknown indices and names fall back to NEUTRAL. */
public enum TeamStance {
    PASSIVE,
    NEUTRAL,
    AGGRESSIVE;

    /**
     * Any index outside 0..2, such as -1 or 3, yields NEUTRAL.
     */
    public static TeamStance byIndex(int i) {
        TeamStance[] v = values();
        return i >= 0 && i < v.length ? v[i] : NEUTRAL;
    }

    public static TeamStance byName(String s) {
        for (TeamStance t : values()) {
            if (t.name().equalsIgnoreCase(s)) {
                return t;
            }
        }
        return NEUTRAL;
    }

    public String langKey() {
        return "raffmansmap.stance." + name().toLowerCase(Locale.ROOT);
    }
}
