/*
 * Drives a hosted game through text commands and actions to check claim protection. The checks
 * cover who may use, break or place in Dev's claim; how stances, claim settings and war gate PvP;
 * how explosions, pistons, fire and water stop at a claim border; claim limits; expiry across host
 * restarts; and the messages commands give when refused. dev sends through the client network path
 * and ticks, while as calls the server handler directly for players with no client. Server and
 * data helpers come from ServerJobsTest.
 */
package com.evsania.detailedmap.server;

import static com.evsania.detailedmap.server.ServerJobsTest.data;
import static com.evsania.detailedmap.server.ServerJobsTest.id;
import static com.evsania.detailedmap.server.ServerJobsTest.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsania.detailedmap.GameHost;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.data.ClaimProtect;
import com.evsania.detailedmap.network.RANetwork;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules behind claims, admin commands, protection and expiry: who may do what in a claim, PvP, world effects at a border, limits and expiry. */
class ProtectionRulesTest {
    @TempDir Path dir;

    /** A client action of the local player Dev, as its screens send it. */
    static void dev(GameHost h, String action, CompoundTag args) {
        // The tick is needed so the packet is handled before the test's next step.
        RANetwork.action(action, args);
        h.run("tick");
    }

    /** The same action from another player (no client of its own here): what the server does with its packet. */
    static void as(String player, String action, CompoundTag args) {
        // Handled at once on the calling thread, with no tick; the player must be logged in.
        ActionHandler.handle(server().m_6846_().m_11255_(player), action, args);
    }

    static CompoundTag team(String name) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("team", data().teamByName(name).id);
        return t;
    }

    /**
     * The block state at a position in the overworld, as its string form, for example
     * minecraft:water[level=1].
     */
    static String state(int x, int y, int z) { return server().m_129783_().stateAt(x, y, z).toString(); }

    @Test
    void ownerTeamTrustedAllyAndOtherFlagsThenBypass() {
        try (GameHost h = new GameHost(dir)) {
            // Dev claims the chunk at the origin, and the lever sits inside it; Bob, Carl and Eve
            // start as outsiders.
            h.run("/rmap team create Red", "/rmap claim", "setblock 3 -60 3 lever", "login Bob 40 40",
                    "as Bob /rmap team create Blue", "login Carl 80 80", "login Eve 120 120");
            // An outsider may neither flip the lever nor break the ground.
            String out = h.run("as Bob use 3 -60 3", "as Bob break 2 -61 2");
            assertTrue(out.contains("lever at 3 -60 3: cancelled") && out.contains("at 2 -61 2: cancelled"), out);
            dev(h, "ally.request", team("Blue"));
            as("Bob", "ally.accept", team("Red"));
            // Once the teams are allied, Bob may use switches but still not break.
            out = h.run("as Bob use 3 -60 3", "as Bob break 2 -61 2");   // allies: switches, no breaking
            assertFalse(out.contains("lever at 3 -60 3: cancelled"), out);
            assertTrue(out.contains("at 2 -61 2: cancelled"), out);
            CompoundTag trust = new CompoundTag();
            trust.m_128359_("name", "Bob");
            dev(h, "trust.add", trust);
            // Trusting Bob by name lifts the break ban for him.
            assertFalse(h.run("as Bob break 2 -61 2").contains("cancelled"));
            h.run("/rmap team invite Eve", "as Eve /rmap team accept Red");
            // A member of the owning team may place.
            assertFalse(h.run("as Eve place 4 -60 4 stone").contains("cancelled"));
            CompoundTag flag = new CompoundTag();
            flag.m_128359_("flag", "break");
            // Turning on the break flag for other players lets Carl break while placing stays
            // forbidden.
            dev(h, "claim.toggle", flag);
            out = h.run("as Carl break 5 -61 5", "as Carl place 6 -60 6 stone");
            assertTrue(!out.contains("at 5 -61 5: cancelled") && out.contains("at 6 -60 6: cancelled"), out);
            // The admin bypass is toggled on for one placement and off again, so only the second
            // placement is cancelled.
            out = h.run("op Carl 2", "as Carl /rmap admin bypass", "as Carl place 6 -60 6 stone", "as Carl /rmap admin bypass",
                    "as Carl place 7 -60 7 stone");
            assertTrue(!out.contains("at 6 -60 6: cancelled") && out.contains("at 7 -60 7: cancelled"), out);
        }
    }

    @Test
    void pvpFollowsStancesClaimProtectionAndWar() {
        try (GameHost h = new GameHost(dir)) {
            h.run("/rmap team create Red", "/rmap claim", "login Bob 40 40", "as Bob /rmap team create Blue",
                    "login Carl 80 80", "as Carl /rmap team create Green");
            // Before any stance or claim setting changes, Dev may hit Carl.
            assertFalse(h.run("attack Carl").contains("cancelled"));
            CompoundTag passive = new CompoundTag();
            // Stance value 0 makes Bob's team passive, which blocks attacks both to and from Bob.
            passive.m_128405_("value", 0);
            as("Bob", "team.stance", passive);
            String out = h.run("attack Bob", "as Bob attack Dev");
            assertTrue(out.contains("[bar Dev] Bob is in a passive team and can't be attacked."), out);
            assertTrue(out.contains("[bar Bob] Your team is passive: no PvP.") && out.contains("Bob attacks Dev: cancelled"), out);
            dev(h, "war.declare", team("Blue"));
            // War cannot be declared on a passive team.
            assertFalse(data().atWar(data().teamByName("Red").id, data().teamByName("Blue").id));
            CompoundTag pvp = new CompoundTag();
            pvp.m_128359_("dim", "minecraft:overworld");
            // Chunk key 0 is the claimed chunk at the origin; the PvP bit is added to the default
            // protection.
            pvp.m_128388_("chunks", new long[]{0L});
            pvp.m_128405_("protect", ClaimProtect.DEFAULT | ClaimProtect.PVP.bit);
            dev(h, "claim.settings", pvp);
            // Carl is moved into the claim, so Dev's attack on him falls under the claim's PvP
            // setting.
            out = h.run("as Carl tp 5 -60 5", "attack Carl");
            assertTrue(out.contains("Dev attacks Carl: cancelled") && out.contains("[bar Dev] PvP is off in this claim."), out);
            dev(h, "war.declare", team("Green"));
            // Being at war with Green lets Dev attack Carl even inside the PvP-protected claim.
            assertFalse(h.run("attack Carl").contains("cancelled"));
        }
    }

    @Test
    void worldEffectsStopAtTheClaimBorder() {
        try (GameHost h = new GameHost(dir)) {
            h.run("/rmap claim");
            // An explosion inside the claim destroys no block.
            assertTrue(h.run("explode 1 -61 1 2").contains("mob griefing denied, no block destroyed"));
            // An explosion at -3 reaches into the claim; blocks outside break while the one inside
            // is kept.
            assertTrue(h.run("explode -3 -61 3 3").contains("blocks destroyed, 1 kept"));
            assertEquals("minecraft:grass_block", state(0, -61, 3));
            h.run("setblock -1 -60 10 stone", "setblock -2 -60 10 piston", "setblock -3 -60 10 lever",
                    "setblock 3 -60 14 piston", "setblock 2 -60 14 lever");
            // The piston outside the claim would push stone into it, so it is cancelled; the
            // piston inside extends.
            assertTrue(h.run("use -3 -60 10").contains("piston at -2 -60 10: cancelled"));
            assertTrue(h.run("use 2 -60 14").contains("piston at 3 -60 14 extends"));
            assertEquals("minecraft:stone", state(-1, -60, 10));
            h.run("fill -2 -60 8 2 -60 8 oak_log", "setblock -2 -59 8 fire", "tick 3");
            // Fire spreads along the log row up to x -1 but not into the claim at x 0.
            assertEquals("minecraft:fire", state(-1, -59, 8));
            assertEquals("minecraft:air", state(0, -59, 8));
            h.run("setblock -1 -60 5 water", "use 5 -61 5 water_bucket", "tick");
            // Water from the outside source reaches x -2 but not the claim at x 0, while water
            // poured inside flows within the claim.
            assertEquals("minecraft:water[level=1]", state(-2, -60, 5));
            assertEquals("minecraft:air", state(0, -60, 5));
            assertEquals("minecraft:water[level=1]", state(4, -60, 5));
        }
    }

    @Test
    void claimLimitsAndExpiry() {
        try (GameHost h = new GameHost(dir)) {
            RAConfig.SERVER.claimsPerPlayer.set(1);
            String out = h.run("/rmap claim", "tp 20 -60 4", "/rmap claim");
            // With a limit of 1, the second claim at chunk 1, 0 is refused and the message shows
            // the count against the limit.
            assertTrue(out.contains("Claim limit reached (1 / 1)."), out);
            // A bonus of 1 raises the limit to 2 and lets the same claim through.
            assertTrue(h.run("/rmap admin setbonus Dev 1", "/rmap claim").contains("Chunk 1, 0 claimed (2 / 2)."));
            h.run("login Bob 40 40", "as Bob /rmap claim", "logout Bob", "login Carl 80 80", "as Carl /rmap claim", "logout Carl");
            // Bob is backdated 31 days and Carl 29, so the default expiry falls between them.
            data().profiles.get(id("Bob")).lastSeen -= 31 * 86_400_000L;
            data().profiles.get(id("Carl")).lastSeen -= 29 * 86_400_000L;
            // Marking the data dirty makes the backdated times persist for the next host start.
            data().m_77762_();
        }
        try (GameHost h = new GameHost(dir)) {
            // On restart Bob's claim has expired while Carl's and Dev's two remain.
            assertEquals(0, data().countClaims(id("Bob")));
            assertEquals(1, data().countClaims(id("Carl")));
            assertEquals(2, data().countClaims(id("Dev")));
            // An expiry of 0 is saved to the config, and Carl is then pushed ten years back.
            RAConfig.SERVER.claimExpiryDays.set(0);
            RAConfig.SERVER.claimExpiryDays.save();
            data().profiles.get(id("Carl")).lastSeen -= 3650 * 86_400_000L;
        }
        try (GameHost h = new GameHost(dir)) {
            // With expiry at 0, Carl's claim survives even the ten-year gap.
            assertEquals(1, data().countClaims(id("Carl")));
        }
    }

    @Test
    void refusalsTheCommandsCheckFor() {
        try (GameHost h = new GameHost(dir)) {
            String out = h.run("/rmap team create X", "/rmap team leave", "/tc hi", "/rmap team accept Nope",
                    "/rmap team invite Nobody", "/rmap team create Red", "/rmap team create Blue", "login Bob 40 40",
                    "as Bob /rmap team create red", "/rmap team invite Bob", "as Bob /rmap team accept Red", "as Bob /rmap team leave",
                    "/rmap team", "/tc");
            for (String line : new String[]{"Invalid name: use 2-20 letters", "[chat Dev] [Map] You are not in a team.",
                    "You have no invitation from that team.", "No player was found", "You are already in a team.",
                    "[chat Bob] [Map] That team name is already taken.", "Unknown or incomplete command, see below for error"})
                assertTrue(out.contains(line), line + "\n" + out);
            // Splitting with limit -1 counts occurrences: the message must appear exactly twice.
            assertEquals(2, out.split("You are not in a team", -1).length - 1, out);
            // Only Red is expected to remain: X is an invalid name, Blue is refused because Dev is
            // already in a team, and Bob's "red" is refused as taken.
            assertEquals(1, data().teams.size());
        }
    }
}
