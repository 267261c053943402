/*
 * Lists the permissions a rank can hold, each rank's starting set, and the lookups from a stored
 * name and to a translation key.
 */
package com.evsania.detailedmap.data;

import java.util.EnumSet;
import java.util.Locale;

/**
 * Grantable permissions. Leaders always have all of them; the other ranks hold a
 * configurable subset.
 */
public enum TeamPerm {
    CLAIM,
    CLAIM_SETTINGS,
    INVITE,
    KICK,
    PROMOTE,
    ALLIANCES,
    WAYPOINTS;

    public String langKey() {
        return "raffmansmap.perm." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * Each call builds a new set, so a team can edit its own without affecting other teams.
     */
    public static EnumSet<TeamPerm> defaults(Rank r) {
        return switch (r) {
            case LEADER -> EnumSet.allOf(TeamPerm.class);
            case OFFICER -> EnumSet.of(CLAIM, CLAIM_SETTINGS, INVITE, KICK, WAYPOINTS);
            case MEMBER -> EnumSet.of(CLAIM, WAYPOINTS);
            case RECRUIT -> EnumSet.of(CLAIM);
        };
    }

    /**
     * Matches the constant name ignoring case and returns null when nothing matches, which
     * Team.load skips.
     */
    public static TeamPerm byName(String s) {
        for (TeamPerm p : values()) {
            if (p.name().equalsIgnoreCase(s)) {
                return p;
            }
        }
        return null;
    }
}
