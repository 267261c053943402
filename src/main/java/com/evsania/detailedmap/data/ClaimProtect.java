/*
 * Lists six world-effect protections as single bits inside a six-bit mask, with a default set and
 * a translation key per constant.
 */
package com.evsania.detailedmap.data;

import java.util.Locale;

/** What world effects a claim protects against. */
public enum ClaimProtect {
    EXPLOSIONS(1 << 0),
    FIRE(1 << 1),
    LIQUIDS(1 << 2),
    PISTONS(1 << 3),
    MOB_GRIEF(1 << 4),
    PVP(1 << 5);

    public static final int MASK = 0x3F;
    /**
     * Covers every protection except PVP: 0x01|0x02|0x04|0x08|0x10 = 0x1F.
     */
    public static final int DEFAULT = EXPLOSIONS.bit | FIRE.bit | LIQUIDS.bit | PISTONS.bit | MOB_GRIEF.bit;

    public final int bit;

    ClaimProtect(int bit) {
        this.bit = bit;
    }

    public boolean in(int mask) {
        return (mask & bit) != 0;
    }

    public String langKey() {
        return "raffmansmap.protect." + name().toLowerCase(Locale.ROOT);
    }
}
