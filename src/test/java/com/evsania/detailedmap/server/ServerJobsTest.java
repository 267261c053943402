/*
 * Drives a scripted game host through commands from two or more players and checks the claim,
 * team, chat, protection, map-terrain, expiry and death-ranking jobs by the text it prints and the
 * state it leaves behind. Lines without "as <name>" act as Dev, so output like "[chat Dev]"
 * answers Dev's own commands. Each test opens a host in try-with-resources over the temporary
 * directory and reads the server through RealmData while it is open. The persistence tests open a
 * second host on the same directory, so anything the first one saved is loaded again.
 */
package com.evsania.detailedmap.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsania.detailedmap.GameHost;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.map.MapCache;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.network.RANetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server jobs as two players use them through the host. */
class ServerJobsTest {
    /**
     * JUnit gives each test a fresh directory, so saves never leak between tests; within one test,
     * successive hosts share it.
     */
    @TempDir Path dir;

    /**
     * These tests only call this while a host is open, inside its try block.
     */
    static MinecraftServer server() { return ServerLifecycleHooks.getCurrentServer(); }

    static RealmData data() { return RealmData.get(server()); }

    /**
     * Builds the offline-mode UUID from the name, so id("Bob") matches the key of Bob's profile,
     * claims and stats file.
     */
    static UUID id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); }

    /** Dev leads team Red; Bob is online at 40 40 (chunk 2 2), in Red when joined. */
    static void redTeam(GameHost h, boolean bobJoins) {
        h.run("/rmap team create Red", "login Bob 40 40");
        // With bobJoins false Bob stays teamless, which makes him a stranger in Dev's claims.
        if (bobJoins) h.run("/rmap team invite Bob", "as Bob /rmap team accept Red");
    }

    @Test
    void teamChatReachesOnlineMembersOnly() {
        try (GameHost h = new GameHost(dir)) {
            redTeam(h, true);
            h.run("login Carl 80 80");
            // Both /tc and /teamchat reach Red's online members, and Carl, who is outside the
            // team, is sent neither line.
            String out = h.run("/tc hello team", "as Bob /teamchat hi");
            assertTrue(out.contains("[chat Bob] [Red] Dev: hello team") && out.contains("[chat Dev] [Red] Bob: hi"), out);
            assertFalse(out.contains("[chat Carl]"), out);
        }
    }

    @Test
    void rmapAloneShowsTheHelp() {
        try (GameHost h = new GameHost(dir)) {
            String out = h.run("/rmap");
            assertTrue(out.contains("/rmap claim - claim this chunk"), out);
        }
    }

    @Test
    void infoListsTeamMembersWithRanks() {
        try (GameHost h = new GameHost(dir)) {
            redTeam(h, true);
            String out = h.run("/rmap claim", "/rmap info");
            // 500 is the plain claim limit; the admin test shows a bonus of 5 raising it to 505.
            assertTrue(out.contains("Team Red (2 members) · Your claims: 1 / 500"), out);
            assertTrue(out.contains("  - Dev (Leader)") && out.contains("  - Bob (Recruit)"), out);
        }
    }

    @Test
    void claimAndUnclaimAnswerEachCase() {
        try (GameHost h = new GameHost(dir)) {
            redTeam(h, true);
            h.run("login Carl 80 80");
            // Dev starts in chunk 0, 0, and block 5, 5 is in that chunk too (5 >> 4 = 0), so Bob
            // and Carl meet Dev's claim there; block 100, 100 is chunk 6, 6, which nobody owns.
            String out = h.run("/rmap claim", "/rmap claim", "as Bob tp 5 -60 5", "as Bob /rmap claim",
                    "as Carl tp 5 -60 5", "as Carl /rmap claim", "as Carl /rmap unclaim", "tp 100 -60 100", "/rmap unclaim");
            for (String line : new String[]{"[chat Dev] [Map] Chunk 0, 0 claimed (1 / 500).", "[chat Dev] [Map] You already own this chunk.",
                    "[chat Bob] [Map] This chunk already belongs to your teammate Dev.", "[chat Carl] [Map] This chunk is already claimed by Dev.",
                    "[chat Carl] [Map] You can't manage this claim.", "[chat Dev] [Map] This chunk is not claimed."})
                assertTrue(out.contains(line), line + "\n" + out);
            // Dev must be back in chunk 0, 0 to unclaim it, after which his count drops to 0.
            out = h.run("tp 5 -60 5", "/rmap unclaim");
            assertTrue(out.contains("Chunk 0, 0 unclaimed."), out);
            assertEquals(0, data().countClaims(id("Dev")));
        }
    }

    @Test
    void teamCreateInviteAcceptLeave() {
        try (GameHost h = new GameHost(dir)) {
            String out = h.run("/rmap team create Red", "login Bob 40 40", "/rmap team invite Bob", "as Bob /rmap team accept Red");
            assertTrue(out.contains("[chat Bob] [Map] You were invited to team Red by Dev."), out);
            assertTrue(out.contains("[chat Dev] [Map] Bob joined team Red."), out);
            assertEquals(2, data().teamByName("Red").members.size());
            h.run("as Bob /rmap team leave");
            assertEquals(1, data().teamByName("Red").members.size());
            // Leaving removes Bob from the member list and also from the player-to-team map.
            assertEquals(null, data().playerTeam.get(id("Bob")));
        }
    }

    @Test
    void adminCommandsNeedLevelTwo() {
        try (GameHost h = new GameHost(dir)) {
            h.run("login Bob 40 40", "as Bob /rmap claim");
            // Bob lacks level 2, so the admin branch is not offered to him and the line fails to
            // parse as an incorrect argument; neither job runs.
            String out = h.run("as Bob /rmap admin bypass", "as Bob /rmap admin serverclaim");
            assertTrue(out.contains("[chat Bob] Incorrect argument for command"), out);
            assertFalse(out.contains("bypass enabled") || out.contains("for the server"), out);
            // Running bypass twice toggles it on and then off.
            out = h.run("/rmap admin bypass", "/rmap admin bypass");
            assertTrue(out.contains("bypass enabled") && out.contains("bypass disabled"), out);
            // Block 40, 40 is Bob's chunk 2, 2 (40 >> 4 = 2); at 200, 200 the argument 1 yields
            // the 9-chunk message, a count a 3 by 3 area fits, while 9 is refused by the bound of
            // 8.
            out = h.run("tp 40 -60 40", "/rmap admin unclaim", "tp 200 -60 200", "/rmap admin serverclaim 1", "/rmap admin serverclaim 9");
            assertTrue(out.contains("Chunk 2, 2 unclaimed.") && out.contains("9 chunks claimed for the server."), out);
            assertTrue(out.contains("Integer must not be more than 8, found 9"), out);
            out = h.run("/rmap admin setbonus Bob 100001", "/rmap admin setbonus Bob 5");
            assertTrue(out.contains("Integer must not be more than 100000, found 100001"), out);
            // 500 plus the bonus of 5 gives the limit of 505.
            assertTrue(out.contains("Bob now has 5 bonus claims (limit: 505)."), out);
        }
    }

    @Test
    void strangersAreRefusedInAClaimOwnersAreNot() {
        try (GameHost h = new GameHost(dir)) {
            redTeam(h, false);
            // Dev owns chunk 0, 0 and Bob owns chunk 2, 2 where he stands, so Bob is a stranger
            // only in the first.
            h.run("/rmap claim", "as Bob /rmap claim");
            String out = h.run("as Bob break 1 -61 1", "as Bob place 1 -60 1 stone", "as Bob use 1 -61 1 water_bucket");
            assertTrue(out.contains("[bar Bob] This claim is protected: Break blocks"), out);
            assertTrue(out.contains("Bob breaks minecraft:grass_block at 1 -61 1: cancelled"), out);
            assertTrue(out.contains("Bob places minecraft:stone at 1 -60 1: cancelled"), out);
            assertTrue(out.contains("with water_bucket: cancelled"), out);
            // The cancelled break leaves the grass block in place at y -61, the surface these
            // tests break and use.
            assertEquals("minecraft:grass_block", server().m_129783_().stateAt(1, -61, 1).toString());
            // The chorus fruit target 3, 3 lies in Dev's claim, so the teleport is cancelled; at
            // 40, 40 Bob is in his own claim, so he may break, place, and pick up the drop on the
            // tick.
            out = h.run("as Bob use 3 -61 3 chorus_fruit", "as Bob break 40 -61 40", "as Bob place 41 -60 41 stone", "tick");
            assertTrue(out.contains("[bar Bob] This claim is protected: Teleport in") && out.contains("Bob teleports to 3 -61 3: cancelled"), out);
            assertTrue(out.contains("Bob picks up minecraft:grass_block") && !out.contains("stone at 41 -60 41: cancelled"), out);
            // Dev breaks a block in his own claim and Bob stands on the drop first, yet only Dev
            // picks it up.
            out = h.run("break 8 -61 8", "as Bob tp 8.5 -60 8.5", "tick", "tp 8.5 -60 8.5", "tick");
            assertFalse(out.contains("Bob picks up"), out);
            assertTrue(out.contains("Dev picks up minecraft:grass_block"), out);
        }
    }

    @Test
    void enteringAClaimGreetsAndAlerts() {
        try (GameHost h = new GameHost(dir)) {
            redTeam(h, false);
            h.run("/rmap claim", "tick 10");
            // On his first entry Bob sees the one-time intro rather than the action-bar greeting,
            // while Dev gets the intrusion alert with the block position.
            String out = h.run("as Bob tp 5 -60 5", "tick 10");
            assertTrue(out.contains("[bar Dev] ⚠ Bob entered your territory at 5, 5."), out);
            assertEquals(1, data().profiles.get(id("Bob")).seenTerritories.size()); // the intro instead of
            assertFalse(out.contains("[bar Bob] Entering"), out);                  // the action-bar line
            // Going to 100, 100 shows Wilderness; coming back after the territory is marked seen
            // shows the normal "Entering" line.
            out = h.run("as Bob tp 100 -60 100", "tick 10", "as Bob tp 5 -60 5", "tick 10");
            assertTrue(out.contains("[bar Bob] Wilderness") && out.contains("[bar Bob] Entering Dev · Red"), out);
        }
    }

    @Test
    void exploredTerrainIsStoredAndServed() {
        try (GameHost h = new GameHost(dir)) {
            // Block 800, 800 is chunk 50, 50 (800 >> 4); forty ticks let Bob's exploration be
            // recorded for team Blue.
            h.run("login Bob 40 40", "as Bob /rmap team create Blue", "as Bob tp 800 -60 800", "tick 40");
            long chunk = ChunkPos.m_45589_(50, 50);
            assertTrue(data().explored(data().teamByName("Blue").id).contains("minecraft:overworld", chunk));
            // Dev's client map has no colour there yet because he is not in Blue.
            assertEquals(0, MapCache.INSTANCE.colorAt("minecraft:overworld", 0, 800, 800));
            h.run("as Bob /rmap team invite Dev", "/rmap team accept Blue");
            CompoundTag req = new CompoundTag();
            req.m_128359_("dim", "minecraft:overworld");
            req.m_128388_("chunks", new long[]{chunk});
            // Once Dev is in Blue, the same request that the client sends for terrain is answered
            // by the server, and the map gets a colour there.
            RANetwork.action("terrain.request", req);
            h.run("tick 10");
            assertNotEquals(0, MapCache.INSTANCE.colorAt("minecraft:overworld", 0, 800, 800));
        }
        // The check runs after the host closes; chunk 50 lands in region 3 (50 >> 4), and the
        // colon in the dimension id becomes an underscore in the folder name.
        assertTrue(Files.exists(dir.resolve("saves/world/data/raffmansmap_terrain/minecraft_overworld/r.3.3.dat")));
    }

    @Test
    void aRegionFileThatCannotBeReadIsNotOverwritten() throws Exception {
        Path region = dir.resolve("saves/world/data/raffmansmap_terrain/minecraft_overworld/r.3.3.dat");
        try (GameHost h = new GameHost(dir)) {
            h.run("login Bob 40 40", "as Bob tp 800 -60 800", "tick 40");
        }
        // Truncating the saved region to half its size makes it unreadable for the second host.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(region), (int) Files.size(region) / 2);
        Files.write(region, cut);
        try (GameHost h = new GameHost(dir)) {
            h.run("login Bob 40 40", "as Bob tp 800 -60 800", "tick 40");
        }
        // The same exploration in the second run must leave the damaged file byte for byte as it
        // was.
        assertArrayEquals(cut, Files.readAllBytes(region));
    }

    @Test
    void teamsAndClaimsSurviveARestart() {
        try (GameHost h = new GameHost(dir)) {
            redTeam(h, true);
            // Dev's claim is chunk 0, 0 and Bob's is chunk 2, 2.
            h.run("/rmap claim", "as Bob /rmap claim");
        }
        assertTrue(Files.exists(dir.resolve("saves/world/data/raffmansmap.dat")));
        try (GameHost h = new GameHost(dir)) {
            // No one logs in here, so the team, Dev's claim count and Bob's claim at 40, 40 all
            // come from the saved data.
            String out = h.run("/rmap info", "tp 40 -60 40", "/rmap claim");
            assertTrue(out.contains("Team Red (2 members) · Your claims: 1 / 500"), out);
            assertTrue(out.contains("This chunk already belongs to your teammate Bob."), out);
        }
    }

    @Test
    void claimsOfLongAbsentOwnersExpireAtStart() {
        try (GameHost h = new GameHost(dir)) {
            h.run("login Bob 40 40", "as Bob /rmap claim", "logout Bob");
            // Moves Bob's last-seen time 31 days back (86,400,000 ms per day).
            data().profiles.get(id("Bob")).lastSeen -= 31 * 86_400_000L;
            // Server land with a server enter message: that gives the server a profile too.
            h.run("/rmap admin serverclaim", "/rmap admin bypass");
            CompoundTag msg = new CompoundTag();
            msg.m_128359_("target", "server");
            msg.m_128359_("msg", "Spawn");
            // Sets the server's enter message through the same network action a client would send.
            RANetwork.action("claim.message", msg);
            h.run("tick");
            // The server profile is made just as old as Bob's.
            data().profiles.get(RealmData.SERVER).lastSeen -= 31 * 86_400_000L;
            data().m_77762_();
        }
        try (GameHost h = new GameHost(dir)) {
            // At the next start Bob's claim has expired but the server's single chunk is kept, so
            // Dev can now take chunk 2, 2.
            assertEquals(0, data().countClaims(id("Bob")));
            assertEquals(1, data().countClaims(RealmData.SERVER));
            assertTrue(h.run("tp 40 -60 40", "/rmap claim").contains("Chunk 2, 2 claimed"));
        }
    }

    @Test
    void deathsAreRankedFromTheStatsFiles() throws Exception {
        try (GameHost h = new GameHost(dir)) {
            // Dev dies twice and Bob once, so Dev heads the ranking with 2 and Bob follows with 1.
            h.run("login Bob 40 40", "die", "die", "as Bob die");
            assertEquals(2, ClientState.deathMine);
            assertEquals("Dev", ClientState.deathTop.get(0).name());
            assertEquals(2, ClientState.deathTop.get(0).deaths());
            assertEquals(1, ClientState.deathTop.get(1).deaths());
        }
        // The death count is persisted in Dev's vanilla stats JSON file.
        assertTrue(Files.readString(statsFile("Dev")).contains("\"minecraft:deaths\":2"));
        try (GameHost h = new GameHost(dir)) {
            // No one dies in the second run, so the counts are rebuilt from the stats files.
            assertEquals(2, ClientState.deathMine);
            assertEquals(2, ClientState.deathTop.size());
        }
    }

    Path statsFile(String name) { return dir.resolve("saves/world/stats/" + id(name) + ".json"); }

    @Test
    void loginAndLogoutRefreshTheTeamAndLastSeen() {
        try (GameHost h = new GameHost(dir)) {
            redTeam(h, true);
            h.run("tick");
            assertTrue(ClientState.team.members.stream().anyMatch(m -> m.name.equals("Bob") && m.online));
            long before = System.currentTimeMillis();
            // Zeroing lastSeen shows that logout writes a fresh time rather than leaving an old
            // one.
            data().profiles.get(id("Bob")).lastSeen = 0;
            h.run("logout Bob", "tick");
            assertTrue(ClientState.team.members.stream().anyMatch(m -> m.name.equals("Bob") && !m.online));
            assertTrue(data().profiles.get(id("Bob")).lastSeen >= before);
            assertEquals("Red", ClientState.team.name);
        }
    }
}
