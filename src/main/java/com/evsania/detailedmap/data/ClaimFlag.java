package com.evsania.detailedmap.data;

import java.util.Locale;

/** What a group of players (allies or others) may do inside a claimed chunk. */
public enum ClaimFlag {
    BREAK(1 << 0),
    PLACE(1 << 1),
    CONTAINERS(1 << 2),
    DOORS(1 << 3),
    SWITCHES(1 << 4),
    ENTITIES(1 << 5),
    PICKUP(1 << 6),
    TELEPORT(1 << 7);

    /**
     * Covers all eight flag bits. Constructors mask stored flag ints with it.
     */
    public static final int MASK = 0xFF;
    /** Allies default: containers, doors, switches, pickup and teleport, but no break/place/entities. */
    public static final int DEFAULT_ALLY = CONTAINERS.bit | DOORS.bit | SWITCHES.bit | PICKUP.bit | TELEPORT.bit;
    /** Everyone else: nothing. */
    public static final int DEFAULT_OTHER = 0;

    public final int bit;

    ClaimFlag(int bit) {
        this.bit = bit;
    }

    public boolean in(int mask) {
        return (mask & bit) != 0;
    }

    public String langKey() {
        // The key is built from the lower-cased constant name, so CONTAINERS gives
        // raffmansmap.flag.containers and renaming a constant changes its key.
        return "raffmansmap.flag." + name().toLowerCase(Locale.ROOT);
    }
}
