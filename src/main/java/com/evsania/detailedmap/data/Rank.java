/*
 * Orders four team ranks from highest to lowest by declaration, parses names ignoring case with
 * RECRUIT as fallback, and steps ranks one place up or down.
 */
package com.evsania.detailedmap.data;

import java.util.Locale;

public enum Rank {
    LEADER, OFFICER, MEMBER, RECRUIT;

    public static Rank byName(String s) {
        for (Rank r : values()) if (r.name().equalsIgnoreCase(s)) return r;
        return RECRUIT;
    }

    /** Lower ordinal = higher rank. */
    public boolean above(Rank other) {
        return ordinal() < other.ordinal();
    }

    public Rank promoted() {
        // RECRUIT to MEMBER to OFFICER; OFFICER and LEADER come back unchanged, so promotion never
        // reaches LEADER.
        return this == RECRUIT ? MEMBER : this == MEMBER ? OFFICER : this;
    }

    public Rank demoted() {
        // LEADER and RECRUIT come back unchanged, so demotion never removes a leader.
        return this == OFFICER ? MEMBER : this == MEMBER ? RECRUIT : this;
    }

    public String langKey() {
        return "raffmansmap.rank." + name().toLowerCase(Locale.ROOT);
    }
}
