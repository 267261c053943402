/*
 * Each test sends a client action as the local player Dev through RANetwork.action, ticks the
 * hosted game so the server handles it, then checks both the server's RealmData and the
 * ClientState synced back. Other players are simulated logins driven by "as" commands or by
 * calling ActionHandler directly. Covered here: team creation, invites and promotion, join
 * requests against a full team, war, area claims, team waypoints and a refused team name.
 */
package com.evsania.detailedmap.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsania.detailedmap.GameHost;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.data.Team;
import com.evsania.detailedmap.server.ActionHandler;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client actions travel through ActionPacket to the server and come back as syncs. */
class ActionPacketTest {
    @TempDir Path dir;

    /**
     * Builds a tag holding one string entry.
     */
    private static CompoundTag tag(String key, String value) {
        CompoundTag t = new CompoundTag();
        t.m_128359_(key, value);
        return t;
    }

    /**
     * Reads the realm data of the server currently running in the host.
     */
    private static RealmData data() {
        return RealmData.get(ServerLifecycleHooks.getCurrentServer());
    }

    /**
     * Looks the player up in the server's online list, so the player must be logged in.
     */
    private static UUID uuid(String name) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s.m_6846_().m_11255_(name).m_20148_();
    }

    @Test
    void teamActionsReachTheServerAndSyncBack() {
        try (GameHost h = new GameHost(dir)) {
            h.run("login Bob 40 40");
            RANetwork.action("team.create", tag("name", "Red"));
            // Without a tick the packet has not been handled and nothing has synced back yet.
            h.run("tick");
            Team red = data().teamByName("Red");
            assertNotNull(red);
            assertEquals("Red", ClientState.team.name);
            RANetwork.action("team.invite", tag("player", "Bob"));
            // Bob joins as a recruit; the reply shows up in the output as chat addressed to Bob.
            String out = h.run("tick", "as Bob /rmap team accept Red");
            assertTrue(out.contains("[chat Bob]"), out);
            CompoundTag who = new CompoundTag();
            who.m_128362_("player", uuid("Bob"));
            // One promotion is expected to take Bob from RECRUIT to MEMBER.
            RANetwork.action("team.promote", who);
            h.run("tick");
            assertEquals(Rank.MEMBER, red.rankOf(uuid("Bob")));
            // The member list synced to the client carries the new rank too.
            assertTrue(ClientState.team.members.stream().anyMatch(m -> m.name.equals("Bob") && m.rank == Rank.MEMBER));
        }
    }

    @Test
    void joinRequestAnsweredWhenTheTeamIsFullLeavesTheQueue() {
        try (GameHost h = new GameHost(dir)) {
            // With two members allowed, Dev plus Carl fill the team.
            RAConfig.SERVER.maxTeamMembers.set(2);
            h.run("/rmap team create Red", "login Bob 40 40", "login Carl 80 80");
            CompoundTag red = new CompoundTag();
            red.m_128362_("team", data().teamByName("Red").id);
            MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            // Bob has no client, so his join request is handed straight to the server handler.
            ActionHandler.handle(s.m_6846_().m_11255_("Bob"), "team.join", red);
            h.run("/rmap team invite Carl", "as Carl /rmap team accept Red", "tick");
            // The pending request from Bob reaches the client's copy of the team.
            assertEquals(1, ClientState.team.joinRequests.size());
            CompoundTag who = new CompoundTag();
            who.m_128362_("player", uuid("Bob"));
            RANetwork.action("team.joinAccept", who);
            String out = h.run("tick");
            // Accepting once the team is full is refused, and Bob is told why.
            assertTrue(out.contains("[chat Bob] [Map] The team is full."), out);
            // The refused request is still taken out of the queue.
            assertTrue(ClientState.team.joinRequests.isEmpty());
        }
    }

    @Test
    void diplomacyActionsChangeBothTeams() {
        try (GameHost h = new GameHost(dir)) {
            h.run("login Bob 40 40", "/rmap team create Red", "as Bob /rmap team create Blue", "tick");
            Team blue = data().teamByName("Blue");
            CompoundTag t = new CompoundTag();
            t.m_128362_("team", blue.id);
            RANetwork.action("war.declare", t);
            h.run("tick");
            // The war shows up both on the server and in the client's view of the enemy teams.
            assertTrue(data().atWar(data().teamByName("Red").id, blue.id));
            assertTrue(ClientState.team.isEnemy(blue.id));
        }
    }

    @Test
    void claimAreaIsClaimedAndShownToTheClient() {
        try (GameHost h = new GameHost(dir)) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("x", 0);
            t.m_128405_("z", 0);
            // The corners are inclusive: x 0 to 2 and z 0 to 1 cover 3 * 2 = 6 chunks.
            t.m_128405_("x2", 2);
            t.m_128405_("z2", 1);
            RANetwork.action("claim.claim", t);
            String out = h.run("tick");
            assertTrue(out.contains("6"), out);
            assertEquals(6, data().countClaims(uuid("Dev")));
            assertEquals(6, ClientState.claims.get("minecraft:overworld").size());
            // A request wider than 9 chunks is dropped.
            t.m_128405_("x2", 9);
            RANetwork.action("claim.claim", t);
            h.run("tick");
            assertEquals(6, data().countClaims(uuid("Dev")));
        }
    }

    @Test
    void teamWaypointIsSharedWithTheTeam() {
        try (GameHost h = new GameHost(dir)) {
            h.run("/rmap team create Red", "tick");
            CompoundTag wp = new CompoundTag();
            wp.m_128362_("id", UUID.randomUUID());
            wp.m_128359_("name", "Base");
            wp.m_128405_("x", 10);
            wp.m_128405_("y", -60);
            wp.m_128405_("z", 20);
            wp.m_128359_("dim", "minecraft:overworld");
            CompoundTag t = new CompoundTag();
            t.m_128365_("wp", wp);
            // The waypoint goes to the team and comes back in the client's team waypoint list.
            RANetwork.action("wp.save", t);
            h.run("tick");
            assertEquals("Base", data().teamByName("Red").waypoints.get(0).name);
            assertEquals("Base", ClientState.teamWaypoints.get(0).name);
        }
    }

    @Test
    void refusedNameCreatesNoTeam() {
        try (GameHost h = new GameHost(dir)) {
            // A one-letter name is refused; the chat answer goes to Dev, and neither the server
            // nor the client gains a team.
            RANetwork.action("team.create", tag("name", "R"));
            String out = h.run("tick");
            assertTrue(out.contains("[chat Dev]"), out);
            assertTrue(data().teams.isEmpty());
            assertNull(ClientState.team);
        }
    }
}
