/*
 * Each test opens a fresh game host on its own temporary directory, feeds it key presses, ticks,
 * teleports and commands, and searches the printed HUD or screen dump for quoted text. Where the
 * printout can't show a result, the tests read client state directly: the waypoint list, active
 * pings, the death return and config values. Waypoint tests open a second host on the same
 * directory to check what survives a restart. The player starts at 0, -60, 0, which is what COORDS
 * matches in the HUD.
 */
package com.evsania.detailedmap.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsania.detailedmap.GameHost;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.data.WaypointIcon;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's keys, HUD overlays, waypoint files and map markers, driven through the host. */
class ClientJobsTest {
    @TempDir Path dir;

    /**
     * HUD text for the spawn position, quoted and with two spaces between the numbers as the
     * minimap prints it.
     */
    private static final String COORDS = "\"0  -60  0\"";

    /**
     * X coordinates of the death waypoints in list order; the death tests tell deaths apart by the
     * x they died at.
     */
    private static List<Integer> deathXs() {
        return ClientWaypoints.list().stream().filter(w -> w.icon == WaypointIcon.DEATH).map(w -> w.x).toList();
    }

    /**
     * x stays at its default, so the HUD distance from spawn comes out as z, e.g. 20 m for Beta
     * below.
     */
    private static Waypoint wp(String name, int z) {
        Waypoint w = new Waypoint();
        w.name = name;
        w.y = -60;
        w.z = z;
        return w;
    }

    // ── one test a job ──────────────────────────────────────────────────────

    @Test
    void keysToggleTheMinimapAndTeamChatNeedsATeam() {
        try (GameHost h = new GameHost(dir)) {
            // The minimap starts shown: the first press hides the coordinates and the second
            // brings them back.
            assertFalse(h.run("key key.raffmansmap.minimap", "hud").contains(COORDS));
            assertTrue(h.run("key key.raffmansmap.minimap", "hud").contains(COORDS));
            // Without a team the key only prints a bar message; once a team exists it opens a chat
            // screen prefilled with "/tc ".
            assertTrue(h.run("key key.raffmansmap.team_chat").contains("[bar Dev] You are not in a team."));
            assertTrue(h.run("/rmap team create Red", "key key.raffmansmap.team_chat", "screen").contains("\"/tc \""));
        }
    }

    @Test
    void minimapShowsCompassCoordinatesAndTheGroundLabel() {
        try (GameHost h = new GameHost(dir)) {
            String hud = h.run("hud");
            assertTrue(hud.contains("\"N\"") && hud.contains(COORDS) && hud.contains("\"Plains\""), hud);
            // After the spot is claimed and a tick has passed, the ground label names the owner
            // instead of the biome.
            hud = h.run("/rmap claim", "tick", "hud");
            assertTrue(hud.contains("\"Dev\"") && !hud.contains("\"Plains\""), hud);
        }
    }

    @Test
    void newWaypointIsAWorldMarkerAndComesBackFromItsFile() {
        try (GameHost h = new GameHost(dir)) {
            // The editor opens with a prefilled name; END puts the cursor after it and " Home" is
            // appended, giving "Waypoint Home". The player then goes back to spawn, 40 blocks from
            // the saved point.
            h.run("tp 0 -60 40", "key key.raffmansmap.waypoint", "click 300 165", "press END", "type  Home",
                    "click 500 345", "tp 0.5 -60 0.5");
            assertTrue(h.run("hud").contains("\"Waypoint Home · 40 m\""));
        }
        // Closing the host wrote the waypoint file under the singleplayer world's folder, and the
        // second host reads the waypoint back from it.
        assertTrue(Files.exists(dir.resolve("raffmansmap/sp_world/waypoints.dat")));
        try (GameHost h = new GameHost(dir)) {
            assertTrue(h.run("hud").contains("\"Waypoint Home · 40 m\""));
        }
    }

    @Test
    void pingFromTheLookReachesTheTeamAndIntrudersAreReported() {
        try (GameHost h = new GameHost(dir)) {
            // Bob joins Dev's team so the ping is shared with a teammate; the stone block gives
            // Dev's look something to hit near z 6.
            h.run("login Bob 5 5", "/rmap team create Red", "/rmap team invite Bob", "as Bob /rmap team accept Red",
                    "setblock 0 -59 6 stone", "key key.raffmansmap.ping");
            assertTrue(h.run("hud").contains("\"Dev · 5 m\""));
            Pings.Ping p = Pings.active().get(0);
            assertEquals(5, p.z);
            // The ping colour is the team colour with the alpha byte set, so it is always opaque.
            assertEquals(ClientState.team.color | 0xFF000000, p.color);
            // With the spot claimed, Eve logs in far off at 60, 60 and is then moved into the
            // claim; twenty ticks later Dev's chat reports her and the position.
            String alert = h.run("/rmap claim", "login Eve 60 60", "tick 20", "as Eve tp 5 -60 5", "tick 20");
            assertTrue(alert.contains("[chat Dev] ⚠ Eve entered your territory at 5, 5."), alert);
        }
    }

    @Test
    void enteringAForeignTerritoryShowsTheIntroBanner() throws InterruptedException {
        try (GameHost h = new GameHost(dir)) {
            // Bob claims for his own team at 50, 50 and Dev then walks in, so the HUD must show
            // both the claim banner and Bob's name with his team.
            h.run("login Bob 50 50", "as Bob /rmap team create Blue", "as Bob /rmap claim", "tick 20",
                    "tp 50 -60 50", "tick 20");
            Thread.sleep(2000);
            String hud = h.run("hud");
            assertTrue(hud.contains("\"Claimed by Bob\"") && hud.contains("\"Bob · Blue\""), hud);
        }
    }

    @Test
    void deathListCountsDeathsAndItsKeyHidesIt() {
        try (GameHost h = new GameHost(dir)) {
            assertTrue(h.run("hud").contains("\"No deaths yet\""));
            // One death puts Dev on the list; the death-list key then hides the whole panel.
            String hud = h.run("die", "tick", "hud");
            assertTrue(hud.contains("\"Most Deaths\"") && hud.contains("\"Dev\" at 27,21"), hud);
            assertFalse(h.run("key key.raffmansmap.death_list", "hud").contains("\"Most Deaths\""));
        }
    }

    @Test
    void mapShowsOtherPlayersMobsAndTerritoryFlags() {
        try (GameHost h = new GameHost(dir)) {
            String map = h.run("login Eve -8 6", "/rmap team create Red", "/rmap claim", "tick 20",
                    "key key.raffmansmap.map", "screen");
            // Eve's marker and the territory flag show on the full map; once Eve logs out her
            // marker disappears.
            assertTrue(map.contains("\"Eve\"") && map.contains("\"R\""), map);
            assertTrue(h.run("screen 221 121").contains("\"Cow\""));
            assertFalse(h.run("logout Eve", "screen").contains("\"Eve\""));
        }
    }

    // ── the rules they rest on ──────────────────────────────────────────────

    @Test
    void minimapZoomStaysWithinItsRange() {
        try (GameHost h = new GameHost(dir)) {
            // Six presses up are enough to stop at the top value 6.0, and sixteen presses down
            // stop at 0.25.
            for (int i = 0; i < 6; i++) h.run("key key.raffmansmap.zoom_in");
            assertEquals(6.0, RAConfig.CLIENT.minimapZoom.get());
            for (int i = 0; i < 16; i++) h.run("key key.raffmansmap.zoom_out");
            assertEquals(0.25, RAConfig.CLIENT.minimapZoom.get());
            // One step up from the floor gives 0.3125, so the clamp stores the bound itself and
            // the next step starts from it.
            h.run("key key.raffmansmap.zoom_in");
            assertEquals(0.3125, RAConfig.CLIENT.minimapZoom.get(), 1e-9);
        }
    }

    @Test
    void deathWaypointsKeepTheLastTwoOldOnes() {
        try (GameHost h = new GameHost(dir)) {
            // Home is put first to show that a waypoint without the death icon is never pruned.
            ClientWaypoints.put(wp("Home", 9));
            // Four deaths at x 10, 20, 30 and 40; only the three newest survive, and with Home
            // that makes four entries.
            for (int x = 10; x <= 40; x += 10) h.run("tp " + x + " -60 0", "die", "tick");
            assertEquals(List.of(20, 30, 40), deathXs());
            assertEquals(4, ClientWaypoints.list().size());
            // With death waypoints switched off, a fifth death neither adds one nor prunes any.
            RAConfig.CLIENT.deathWaypoints.set(false);
            h.run("tp 50 -60 0", "die", "tick");
            assertEquals(List.of(20, 30, 40), deathXs());
            // RAConfig.CLIENT is static, so the setting is put back for later tests in the same
            // run.
            RAConfig.CLIENT.deathWaypoints.set(true);
        }
    }

    @Test
    void deathReturnEndsOnArrivalOrWithItsWaypoint() {
        try (GameHost h = new GameHost(dir)) {
            // Respawn is back at spawn, 40 blocks from where the player died.
            assertTrue(h.run("tp 40 -60 0", "die", "tick", "hud").contains("\"Death point: 40 m\""));
            h.run("tp 40 -60 0 minecraft:the_nether", "tick");
            assertTrue(DeathReturn.active());
            // From another dimension the HUD names the death's dimension instead of a distance.
            assertTrue(h.run("hud").contains("\"Death point in Surface\""));
            // Four blocks off the death point does not count as arrival yet; moving to 42, 1,
            // about 2.2 blocks off, ends the return.
            h.run("tp 40 -60 0 minecraft:overworld", "tp 44 -60 0", "tick");
            assertTrue(DeathReturn.active());
            h.run("tp 42 -60 1", "tick");
            assertFalse(DeathReturn.active());
            assertFalse(h.run("hud").contains("Death point"));
            h.run("tp 40 -60 0", "die", "tick");
            assertTrue(DeathReturn.active());
            // Removing this waypoint, not arriving, is what ends the return on the next tick.
            ClientWaypoints.remove(ClientWaypoints.list().get(1).id);
            h.run("tick");
            assertFalse(DeathReturn.active());
        }
    }

    @Test
    void waypointFileKeepsWaypointsHiddenInTheWorld() {
        Waypoint a = wp("Alpha", 30), b = wp("Beta", 20);
        try (GameHost h = new GameHost(dir)) {
            ClientWaypoints.put(a);
            ClientWaypoints.put(b);
            // Only Alpha is hidden in the world, and that flag has to be saved along with the
            // list.
            ClientWaypoints.toggleHiddenInWorld(a.id);
        }
        // a.id is read after the restart, so the id given to Alpha is kept through the file.
        try (GameHost h = new GameHost(dir)) {
            // Order survives the file: Alpha was put first.
            assertEquals(List.of("Alpha", "Beta"), ClientWaypoints.list().stream().map(w -> w.name).toList());
            assertTrue(ClientWaypoints.hiddenInWorld(a.id) && !ClientWaypoints.hiddenInWorld(b.id));
            String hud = h.run("hud");
            // Hidden Alpha stays out of the HUD while Beta shows at 20 m; toggling Alpha again
            // brings it back at 30 m.
            assertTrue(hud.contains("\"Beta · 20 m\"") && !hud.contains("Alpha"), hud);
            ClientWaypoints.toggleHiddenInWorld(a.id);
            assertTrue(h.run("hud").contains("\"Alpha · 30 m\""));
        }
    }

    @Test
    void pingsLastTheirLifetimeAndOnePerPlayer() throws Exception {
        try (GameHost h = new GameHost(dir)) {
            h.run("key key.raffmansmap.ping");
            assertEquals(1, Pings.active().size());
            // A second ping from the same player replaces the first (the server lets one through per 700 ms).
            h.run("setblock 0 -59 6 stone");
            // Waits past the server's 700 ms window so the second ping is not dropped.
            Thread.sleep(750);
            h.run("key key.raffmansmap.ping");
            assertEquals(1, Pings.active().size());
            Pings.Ping p = Pings.active().get(0);
            assertEquals(5, p.z);
            // Received 24.9 s ago it is still shown; 25.1 s ago it is gone.
            Field time = Pings.Ping.class.getDeclaredField("time");
            // The time field is private, so reflection ages the ping directly instead of waiting
            // out LIFETIME.
            time.setAccessible(true);
            time.setLong(p, System.currentTimeMillis() - Pings.LIFETIME + 100);
            assertTrue(h.run("hud").contains("\"Dev · 5 m\""));
            time.setLong(p, System.currentTimeMillis() - Pings.LIFETIME - 100);
            // Past the lifetime the ping is gone both from active() and from the HUD.
            assertTrue(Pings.active().isEmpty());
            assertFalse(h.run("hud").contains("Dev ·"));
        }
    }
}
