/*
 * Holds one claimed chunk's owner, permission bit masks for allies and for other players, a
 * protection mask and a forceload flag, and converts them to and from an NBT compound under
 * single-letter keys. The constructor trims each mask to its enum's bits, so stored values never
 * carry stray bits.
 */
package com.evsania.detailedmap.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** One claimed chunk. Server land is owned by {@link RealmData#SERVER}. */
public class Claim {

    public UUID owner;
    public int allyFlags;
    public int otherFlags;
    public int protect;
    public boolean forceload;

    public Claim(UUID owner, int allyFlags, int otherFlags, int protect) {
        this.owner = owner;
        // Bits above the eight flag bits are dropped, e.g. 0x1FF becomes 0xFF; the same applies to
        // otherFlags and to protect with its six-bit mask.
        this.allyFlags = allyFlags & ClaimFlag.MASK;
        this.otherFlags = otherFlags & ClaimFlag.MASK;
        this.protect = protect & ClaimProtect.MASK;
    }

    public boolean isServer() {
        return RealmData.SERVER.equals(owner);
    }

    /** Does this claim protect against the given world-change class? */
    public boolean protects(ClaimProtect p) {
        return p.in(protect);
    }

    /**
     * The claim does not store its own position, so the caller passes the chunk key and it is
     * written under "c" next to the claim's fields.
     */
    public CompoundTag save(long chunk) {
        CompoundTag t = new CompoundTag();
        t.m_128356_("c", chunk);
        t.m_128362_("p", owner);
        t.m_128405_("a", allyFlags);
        t.m_128405_("o", otherFlags);
        t.m_128405_("s", protect);
        t.m_128379_("f", forceload);
        return t;
    }

    public static Claim load(CompoundTag t) {
        // A tag with no "s" entry gets ClaimProtect.DEFAULT instead of an empty mask, so such
        // claims still protect against everything but PVP.
        int protect = t.m_128441_("s") ? t.m_128451_("s") : ClaimProtect.DEFAULT;
        Claim c = new Claim(t.m_128342_("p"), t.m_128451_("a"), t.m_128451_("o"), protect);
        // forceload is not a constructor argument, so it is set after construction.
        c.forceload = t.m_128471_("f");
        return c;
    }
}
