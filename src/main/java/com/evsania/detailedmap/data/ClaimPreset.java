/*
 * Stores a named profile of ally permissions, other-player permissions and protection bits that a
 * player keeps for new claims, with NBT save and load under single-letter keys.
 */
package com.evsania.detailedmap.data;

import net.minecraft.nbt.CompoundTag;

/** A reusable claim-protection profile: what allies/others may do + what's protected. */
public class ClaimPreset {

    public String name;
    public int ally;
    public int other;
    public int protect;

    public ClaimPreset(String name, int ally, int other, int protect) {
        this.name = name;
        // Masked like Claim, so a preset never holds bits outside ClaimFlag.MASK or
        // ClaimProtect.MASK.
        this.ally = ally & ClaimFlag.MASK;
        this.other = other & ClaimFlag.MASK;
        this.protect = protect & ClaimProtect.MASK;
    }

    /**
     * The empty name marks the built-in profile that PlayerProfile.newClaimSettings falls back to.
     */
    public static ClaimPreset defaults() {
        return new ClaimPreset("", ClaimFlag.DEFAULT_ALLY, ClaimFlag.DEFAULT_OTHER, ClaimProtect.DEFAULT);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("n", name);
        t.m_128405_("a", ally);
        t.m_128405_("o", other);
        t.m_128405_("p", protect);
        return t;
    }

    /**
     * Unlike Claim.load, no fallback is applied when "p" is absent; whatever value is read is only
     * masked.
     */
    public static ClaimPreset load(CompoundTag t) {
        return new ClaimPreset(t.m_128461_("n"), t.m_128451_("a"), t.m_128451_("o"), t.m_128451_("p"));
    }
}
