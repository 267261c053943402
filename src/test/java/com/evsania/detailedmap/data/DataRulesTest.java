/*
 * Round-trips Team, Claim and PlayerProfile through their CompoundTag forms and checks the
 * defaults applied when older or incomplete tags load. It also checks the bounds of the rank steps
 * and the name and flag lookups. No game is hosted; everything runs on plain objects.
 */
package com.evsania.detailedmap.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** The saved forms of teams, claims and profiles, and the rank and flag rules they rest on. */
class DataRulesTest {
    /**
     * Three distinct players who fill the leader, officer and recruit ranks of the team.
     */
    private final UUID lead = UUID.randomUUID(), officer = UUID.randomUUID(), recruit = UUID.randomUUID();

    @Test
    void teamKeepsWhatItSavedAndLeaderKeepsAllPerms() {
        // The colour is given without alpha and is expected back as 0xFF3366CC, fully opaque.
        Team t = new Team(UUID.randomUUID(), "Red", 0x3366CC);
        t.members.put(lead, Rank.LEADER);
        t.members.put(officer, Rank.OFFICER);
        t.members.put(recruit, Rank.RECRUIT);
        // The leader's stored perm set is emptied, yet after loading the leader still has KICK, so
        // stored perms do not limit the leader.
        t.perms.put(Rank.LEADER, EnumSet.noneOf(TeamPerm.class));
        t.perms.get(Rank.OFFICER).remove(TeamPerm.KICK);
        t.trusted.add(officer);
        t.trusted.add(recruit);
        t.logo = new int[256];
        t.cape = new int[12];
        t.defaultOtherFlags = 0;
        t.stance = TeamStance.AGGRESSIVE;
        CompoundTag saved = t.save();
        Team back = Team.load(saved);
        assertEquals(0xFF3366CC, back.color);
        // Members come back in insertion order, not sorted.
        assertEquals(List.of(lead, officer, recruit), List.copyOf(back.members.keySet()));
        assertTrue(back.has(lead, TeamPerm.KICK));
        assertFalse(back.has(officer, TeamPerm.KICK));
        // A UUID that is not a member has no perm at all.
        assertFalse(back.has(UUID.randomUUID(), TeamPerm.CLAIM));
        assertEquals(List.of(officer, recruit), List.copyOf(back.trusted));
        assertEquals(256, back.logo.length);
        // A 256-pixel logo survives the round trip while a 12-pixel cape is expected back as null.
        assertNull(back.cape);
        assertEquals(TeamStance.AGGRESSIVE, back.stance);
        // Only an id and an unknown stance name, as an older save would hold.
        CompoundTag older = new CompoundTag();
        older.m_128362_("id", t.id);
        older.m_128359_("stance", "bogus");
        Team old = Team.load(older);
        assertEquals(ClaimFlag.DEFAULT_ALLY, old.defaultAllyFlags);
        // An unrecognised stance name falls back to NEUTRAL.
        assertEquals(TeamStance.NEUTRAL, old.stance);
    }

    @Test
    void claimAndProfileDefaultsForOlderTags() {
        // An ally flag value of -1 has every bit set and is expected to come back as exactly
        // ClaimFlag.MASK.
        Claim c = new Claim(lead, 0x1FF, -1, 0);
        assertEquals(ClaimFlag.MASK, c.allyFlags);
        CompoundTag t = new CompoundTag();
        t.m_128362_("p", lead);
        // A tag with no protection entry loads the default, and that default leaves PvP
        // unprotected.
        assertEquals(ClaimProtect.DEFAULT, Claim.load(t).protect);
        assertFalse(Claim.load(t).protects(ClaimProtect.PVP));

        PlayerProfile p = new PlayerProfile(lead, "Dev");
        p.presets.add(new ClaimPreset("Farm", ClaimFlag.DOORS.bit, 0, ClaimProtect.FIRE.bit));
        // The default preset is named "Farm" but set as "farm", so the lookup is expected to match
        // regardless of case.
        p.defaultPreset = "farm";
        p.wearCape = false;
        PlayerProfile back = PlayerProfile.load(p.save());
        assertEquals(ClaimProtect.FIRE.bit, back.newClaimSettings().protect);
        assertFalse(back.wearCape);
        // A default preset name that matches no preset yields the default protection.
        back.defaultPreset = "gone";
        assertEquals(ClaimProtect.DEFAULT, back.newClaimSettings().protect);
        CompoundTag bare = new CompoundTag();
        bare.m_128362_("id", lead);
        // A profile tag without the cape setting defaults to wearing the cape.
        assertTrue(PlayerProfile.load(bare).wearCape);
    }

    @Test
    void rankStepsStopAtTheirEnds() {
        assertEquals(Rank.MEMBER, Rank.RECRUIT.promoted());
        // Promotion stops below the leader, so an officer stays an officer.
        assertEquals(Rank.OFFICER, Rank.OFFICER.promoted());
        assertEquals(Rank.LEADER, Rank.LEADER.demoted());
        assertEquals(Rank.RECRUIT, Rank.RECRUIT.demoted());
        // An unknown rank name yields RECRUIT, while an unknown perm name yields null.
        assertEquals(Rank.RECRUIT, Rank.byName("emperor"));
        assertTrue(Rank.LEADER.above(Rank.OFFICER));
        assertNull(TeamPerm.byName("fly"));
        assertTrue(ClaimFlag.TELEPORT.in(ClaimFlag.DEFAULT_ALLY));
        assertFalse(ClaimFlag.BREAK.in(ClaimFlag.DEFAULT_ALLY));
    }
}
