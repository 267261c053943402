/*
 * Starts a game host on a temporary directory and plays a first session: the help and info
 * commands, a HUD read after twenty ticks, the hub opened by its key and closed with Escape, and a
 * misspelt subcommand. The save and both config files are checked only after the try block, once
 * closing the host has quit the game.
 */
package com.evsania.detailedmap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host loads the mod and its configs, and a player's first lines get English answers. */
class StartTest {
    @TempDir Path dir;

    @Test
    void firstSessionAnswersInEnglishAndSaves() {
        try (GameHost h = new GameHost(dir)) {
            String help = h.run("/rmap help");
            assertTrue(help.contains("[chat Dev] Map commands:"), help);
            assertTrue(h.run("/rmap info").contains("No team · Claims: 0 / 500"));
            String hud = h.run("tick 20", "hud");
            assertTrue(hud.contains("\"Plains\""), hud);
            String hub = h.run("key key.raffmansmap.hub", "screen");
            assertTrue(hub.contains("screen: HubScreen") && hub.contains("\"Team\""), hub);
            assertTrue(h.run("press ESCAPE", "screen").contains("screen: none"));
            // The typo must get the normal argument error, with no exception text anywhere in the
            // output.
            String typo = h.run("/rmap claimm");
            assertTrue(typo.contains("Incorrect argument for command"), typo);
            assertFalse(typo.contains("Exception"), typo);
        }
        assertTrue(Files.exists(dir.resolve("saves/world/data/raffmansmap.dat")));
        assertTrue(Files.exists(dir.resolve("config/raffmansmap-client.toml")));
        assertTrue(Files.exists(dir.resolve("saves/world/serverconfig/raffmansmap-server.toml")));
    }
}
