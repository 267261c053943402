/*
 * Builds other claim mods' save files and another minimap's waypoint files by hand in a temporary
 * game directory, starts a game host on it, and checks what the importers make of them. Claim
 * imports run automatically at start and on demand through /rmap admin import with a source key.
 * Each run prints a count line that the tests match word for word, and a repeat over unchanged
 * files must count zero. Some tests call the waypoint importer's static helpers directly for line
 * parsing, icon guessing and folder matching. The helpers at the end write NBT, SNBT and waypoint
 * text in the layouts the importers read.
 */
package com.evsania.detailedmap.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsania.detailedmap.GameHost;
import com.evsania.detailedmap.data.RealmData;
import com.evsania.detailedmap.data.Team;
import com.evsania.detailedmap.data.Waypoint;
import com.evsania.detailedmap.data.WaypointIcon;
import com.evsania.detailedmap.server.compat.SnbtReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Claim import from the other claim mods' files, waypoint import from the other minimap's text files. */
class CompatTest {
    @TempDir Path dir;

    // ── Claim import ────────────────────────────────────────────────────────

    @Test
    void claimImportFromEachSourceOnceAndAgainWhenFilesChange() throws IOException {
        // The opac files go under the world's data folder, which the host opens as saves/world.
        Path world = dir.resolve("saves/world"), opac = world.resolve("data/openpartiesandclaims");
        // Party ids; each party file names the other as its ally.
        UUID p1 = new UUID(1, 1), p2 = new UUID(1, 2);
        nbt(opac.resolve("parties/" + p1 + ".nbt"), party("Alice", p2, "Bob", "ADMIN"));
        nbt(opac.resolve("parties/" + p2 + ".nbt"), party("Carol", p1, null, null));
        // Alice's claims file is named by the same name-based id that her party's owner entry
        // carries, which ties her two forced chunks to that party.
        nbt(opac.resolve("player-claims/" + id("Alice") + ".nbt"), opacClaims(true, 2, 2, 3, 2));
        nbt(opac.resolve("player-claims/" + new UUID(0, 0) + ".nbt"), opacClaims(false, 5, 5));
        nbt(opac.resolve("player-claims/" + new UUID(0, 1) + ".nbt"), opacClaims(false, 6, 6));
        // 3 claims are Alice's 2 plus the 1 from the 0,0 file, the 2 teams are the two parties,
        // and the 1 member is Bob.
        try (GameHost h = new GameHost(dir)) {
            // opac is imported at the start: its expired file (0/1) is left out, server claims and both parties come over.
            assertTrue(h.started.contains("Imported from Open Parties and Claims: 3 claims, 2 teams, 1 members."), h.started);
            // An opac import by command right after the start finds everything already taken and
            // counts zero.
            assertTrue(h.run("/rmap admin import opac").contains("Import finished: 0 claims, 0 teams, 0 members, 0 forceloads"));
            RealmData d = RealmData.get(ServerLifecycleHooks.getCurrentServer());
            // Parties come over as teams named after their owners.
            Team alice = d.teamByName("Alices Team"), carol = d.teamByName("Carols Team");
            // Each party listed the other as an ally, so the alliance is set in both directions.
            assertTrue(alice.allies.contains(carol.id) && carol.allies.contains(alice.id));

            // An ftbteams party file, written without commas between entries as SNBT allows: Erin
            // ranks owner, Finn officer, and the properties give the display name and colour.
            write(world.resolve("ftbteams/party/" + p1 + ".snbt"), "{ id: \"" + p1 + "\"\n ranks: { \"" + id("Erin")
                    + "\": \"owner\", \"" + id("Finn") + "\": \"officer\" }\n"
                    + " properties: { \"ftbteams:display_name\": \"Red Fox\", \"ftbteams:color\": \"#CC3300\" } }");
            // Two chunks at x -3, the second carrying a force_loaded entry, give 2 claims and 1
            // forceload.
            write(world.resolve("ftbchunks/" + p1 + ".snbt"), "{ chunks: { \"minecraft:overworld\": [ { x: -3, z: 1 }"
                    + " { x: -3, z: 2, force_loaded: 1700000000000L } ] } }");
            String ftb = h.run("/rmap admin import ftbchunks");
            // The owner is not counted as a member here, so the line reads 1 member while the team
            // later shows 2.
            assertTrue(ftb.contains("Import finished: 2 claims, 1 teams, 1 members, 1 forceloads (0 already taken)"), ftb);
            // The "#CC3300" colour is stored with the alpha byte set, giving 0xFFCC3300.
            assertEquals(0xFFCC3300, d.teamByName("Red Fox").color);

            // Blocks -17..31 cover chunk columns -2..1; the broken file in the nether is reported and ends this source.
            write(world.resolve("data/claims/" + id("Gina") + ".json"),
                    "[ { \"PosxXzZY\": [-17, 31, 0, 15, 64] }, { \"PosxXzZY\": [1, 2] }, \"x\" ]");
            write(world.resolve("DIM-1/data/claims/!AdminClaims.json"), "[ { \"PosxXzZY\": [1, 2, ");
            // The nether file is cut off mid-array, so its JSON parse fails, and the exception
            // class appears in the output instead of the import crashing.
            String flan = h.run("/rmap admin import flan");
            assertTrue(flan.contains("Import finished: 4 claims, 0 teams")
                    && flan.contains(" - com.google.gson.JsonSyntaxException"), flan);

            String again = h.run("/rmap admin import ftbchunks", "/rmap admin import flan");
            // split with limit -1 gives one more part than matches, so 3 parts means both repeats
            // printed the zero line.
            assertEquals(3, again.split("Import finished: 0 claims, 0 teams, 0 members, 0 forceloads", -1).length, again);
            // Each player reads their own info: Red Fox holds Erin and Finn, Gina owns the 4
            // claims, and Bob's opac rank ADMIN shows as Officer.
            String who = h.run("login Finn", "as Finn /rmap info", "login Gina", "as Gina /rmap info",
                    "login Bob", "as Bob /rmap info");
            assertTrue(who.contains("Team Red Fox (2 members)") && who.contains("Claims: 4 / 500")
                    && who.contains("Bob (Officer)"), who);
        }
        try (GameHost h = new GameHost(dir)) {
            // A restart with unchanged files does not import opac again, so the done state
            // outlives the host.
            assertFalse(h.started.contains("Imported from"), h.started);
        }
        // A new claims file changes the opac folder, and the next start imports again, counting
        // only Bob's one new chunk.
        nbt(opac.resolve("player-claims/" + id("Bob") + ".nbt"), opacClaims(false, 7, 7));
        try (GameHost h = new GameHost(dir)) {
            assertTrue(h.started.contains("Imported from Open Parties and Claims: 1 claims, 0 teams, 0 members."), h.started);
        }
    }

    @Test
    void snbtParsing() {
        // The input packs in a comment line, an escaped single quote, an unsuffixed number past
        // the int range, suffixed numbers, bare words, typed arrays, a list whose compounds have a
        // missing and a trailing comma, an empty compound and an empty key; the reader has to get
        // past each one without losing the entries after it.
        CompoundTag t = SnbtReader.parse("""
                // a comment line
                { "a:b": 'q\\'s', n: 5, big: 3000000000, l: 7L, f: 1.5f, d: 2.0, s: 3s, by: 1b, yes: true
                  word: stone, red: red, neg: -4, ints: [I; 1, 2, 3], longs: [L; 4L, 5L]
                  list: [ { x: 1 } { x: 2 }, ], empty: {}, "": 9 }""");
        assertEquals("q's", t.m_128461_("a:b"));
        assertEquals(5, t.m_128451_("n"));
        // 3000000000 has no suffix but lies outside the int range, so it comes back as a long.
        assertEquals(3000000000L, t.m_128454_("big"));
        assertEquals(7L, t.m_128454_("l"));
        assertEquals(1.5f, t.m_128457_("f"));
        assertEquals(2.0, t.m_128459_("d"));
        assertEquals(3, t.m_128451_("s"));
        assertTrue(t.m_128471_("by") && t.m_128471_("yes"));
        // Unquoted words such as stone and red are read as strings.
        assertEquals("stone", t.m_128461_("word"));
        assertEquals("red", t.m_128461_("red"));
        assertEquals(-4, t.m_128451_("neg"));
        assertEquals(List.of(1, 2, 3), java.util.Arrays.stream(t.m_128465_("ints")).boxed().toList());
        assertEquals(5L, t.m_128467_("longs")[1]);
        // Both compounds of the list are read, although no comma separates them and a trailing
        // comma follows.
        assertEquals(2, t.m_128437_("list", 10).size());
        assertEquals(2, ((CompoundTag) t.m_128437_("list", 10).get(1)).m_128451_("x"));
        assertFalse(t.m_128441_(""));
        // Blank input and a top-level list give back an empty result instead of throwing.
        assertTrue(SnbtReader.parse("   ").m_128431_().isEmpty());
        assertTrue(SnbtReader.parse("[1, 2]").m_128431_().isEmpty());
        // Unclosed input ends without hanging and keeps what was read.
        assertEquals(1, SnbtReader.parse("{ a: { b: 1").m_128469_("a").m_128451_("b"));
    }

    // ── Waypoint import ─────────────────────────────────────────────────────

    @Test
    void waypointImportAfterLoginAndByScreen() throws IOException {
        Path here = dir.resolve("xaero/minimap/world");
        // Home 2 is 1 block across and 2 up from Home base, so it counts as a near duplicate; Well
        // is 2 across and Tower 3 up, so both are kept. Broken has the height "x" and the last
        // line has too few fields, so neither becomes a waypoint.
        write(here.resolve("dim%0/mw$default_1.txt"), "#\nsets:gui.xaero_default\n"
                + wp("Home base", 10, "64", 10, 2, 0) + wp("Home 2", 11, "66", 9, 2, 0) + wp("Well", 12, "64", 10, 2, 0)
                + wp("Tower", 10, "67", 10, 2, 0) + wp("Broken", 0, "x", 0, 0, 0) + "waypoint:short:S:1\n");
        // dim%-1 maps to the nether, so this waypoint lands in that dimension.
        write(here.resolve("dim%-1/mw$default_1.txt"), wp("Nether base", 10, "64", 10, 4, 0));
        // The second root holds Home base again, which the import skips as a duplicate.
        write(dir.resolve("XaeroWaypoints/world/dim%0/waypoints.txt"), wp("Home base", 10, "64", 10, 2, 0));
        // A folder for a multiplayer server does not belong to this world and is only offered on
        // the import screen.
        write(dir.resolve("xaero/minimap/Multiplayer_example.com/dim%0/mw$default_1.txt"), wp("Town", 900, "70", 900, 14, 0));
        try (GameHost h = new GameHost(dir)) {
            // Nothing is imported during the first 59 ticks; the 60th brings in Home base, Well,
            // Tower and Nether base.
            assertFalse(h.run("tick 59").contains("Imported"));
            // Near duplicates (within 1 block across, 2 up) of one already taken are skipped, also across both roots.
            assertTrue(h.run("tick 1").contains("[chat Dev] Imported 4 waypoints from Xaero's Minimap."));
            h.run("key key.raffmansmap.hub");
            // From the hub to its Waypoints page, then to the import view.
            click(h, "Waypoints", 0);
            click(h, "Import", 0);
            String screen = h.run("screen");
            // This world's source is listed before the other server's.
            assertTrue(screen.indexOf("5 waypoints · this world") < screen.indexOf("\"example.com\""), screen);
            // The first Import button belongs to this world, and everything in it is already
            // taken.
            assertTrue(click(h, "Import", 0).contains("Nothing new in world."));
            // The status line is cut to its space: "...from example.."
            String other = click(h, "Import", 2);
            // The third Import button imports the other server's one waypoint.
            assertTrue(other.contains("Imported 1 waypoints from example"), other);
            String list = h.run("press ESCAPE", "screen");
            for (String name : List.of("Home base", "Well", "Tower", "Nether base", "Town"))
                assertTrue(list.contains("\"" + name + "\""), name + "\n" + list);
            // Home 2 was skipped as a near duplicate and Broken never parsed.
            assertFalse(list.contains("Home 2") || list.contains("Broken"), list);
        }
        try (GameHost h = new GameHost(dir)) {
            // A second start on the same directory does not import again, even past the 60-tick
            // mark.
            assertFalse(h.run("tick 70").contains("Imported"));
        }
    }

    @Test
    void worldFolderNameMatching() throws IOException {
        // Five candidate folders: the world name in another case, the world name with a suffix, a
        // server's folder, the same folder with a suffix, and a different server's folder.
        for (String f : List.of("xaero/minimap/WORLD", "XaeroWaypoints/world_old", "xaero/minimap/Multiplayer_play.example.net",
                "xaero/minimap/Multiplayer_play.example.net_backup", "XaeroWaypoints/Multiplayer_play.example.org"))
            write(dir.resolve(f + "/dim%0/mw.txt"), wp("Spot", 1, "64", 1, 0, 0));
        try (GameHost h = new GameHost(dir)) {
            // In singleplayer only the folder whose name equals the world's, ignoring case,
            // matches; a suffix such as _old does not.
            assertEquals(List.of("WORLD"), matching(WaypointImporter.findXaero()));
            Minecraft mc = Minecraft.m_91087_();
            IntegratedServer sp = mc.m_91092_();
            // Removing the singleplayer server and setting a server entry makes the importer match
            // by server address; the port is not part of the folder name.
            mc.setSingleplayerServer(null);
            mc.setCurrentServer(new ServerData("Play", "play.example.net:25566"));
            try {
                List<WaypointImporter.Source> found = WaypointImporter.findXaero();
                // The exact server folder and the one extended with _backup both match, while the
                // other host's folder does not.
                assertEquals(List.of("Multiplayer_play.example.net", "Multiplayer_play.example.net_backup"), matching(found));
                // The label is the host part of the address, without the folder prefix or the
                // port.
                assertEquals("play.example.net", found.get(0).label());
            } finally {
                // The finally block restores the client's server state even when an assertion
                // above fails.
                mc.setCurrentServer(null);
                mc.setSingleplayerServer(sp);
            }
        }
    }

    @Test
    void iconColourAndDimensionMapping() {
        // Icons are guessed from keywords in the name, including non-English ones such as "Große
        // Höhle" for a cave.
        assertEquals(WaypointIcon.BOSS, WaypointImporter.guessIcon("Mob spawner"));
        assertEquals(WaypointIcon.PORTAL, WaypointImporter.guessIcon("End Portal"));
        assertEquals(WaypointIcon.END, WaypointImporter.guessIcon("Stronghold"));
        assertEquals(WaypointIcon.CAVE, WaypointImporter.guessIcon("Große Höhle"));
        assertEquals(WaypointIcon.FLAG, WaypointImporter.guessIcon("Spawn"));
        assertEquals(WaypointIcon.GENERIC, WaypointImporter.guessIcon("xyz"));
        // In the name "§§" becomes ":", a "~" height becomes 64, and the colour 3368652 is
        // 0x3366CC, stored opaque.
        Waypoint w = WaypointImporter.parseXaeroLine("waypoint:Wheat farm§§north:F:200:~:-5:3368652:false:0:x", "o");
        assertEquals("Wheat farm:north", w.name);
        assertEquals(WaypointIcon.FARM, w.icon);
        assertEquals(64, w.y);
        assertEquals(0xFF3366CC, w.color);
        // Indices 0..15 pick the palette; other values are RGB.
        int[][] colours = {{0, 0xFF000000}, {2, 0xFF00AA00}, {15, 0xFFFFFFFF}, {16, 0xFF000010}};
        // Colour fields 0 to 15 index the palette, while 16 and above are read as RGB with the
        // alpha byte added, so 16 gives 0xFF000010.
        for (int[] c : colours) assertEquals(c[1], WaypointImporter.parseXaeroLine(wp("a", 0, "0", 0, c[0], 0), "d").color);
        // A deathpoint name and a type of 1 both produce a death waypoint with the fixed name and
        // the DEATH icon's default colour.
        Waypoint death = WaypointImporter.parseXaeroLine(wp("gui.xaero_deathpoint", 0, "0", 0, 2, 0), "d");
        Waypoint typed = WaypointImporter.parseXaeroLine(wp("Oops", 0, "0", 0, 2, 1), "d");
        for (Waypoint x : List.of(death, typed)) {
            assertEquals("Death point", x.name);
            assertEquals(WaypointIcon.DEATH, x.icon);
            assertEquals(0xFF000000 | WaypointIcon.DEATH.defaultColor, x.color);
        }
        // An empty name falls back to the initial field, "I".
        assertEquals("I", WaypointImporter.parseXaeroLine("waypoint::I:1:2:3", "d").name);
        // A line with too few fields gives null rather than an exception.
        assertNull(WaypointImporter.parseXaeroLine("waypoint:a:A:1:2", "d"));
        assertEquals("minecraft:the_nether", WaypointImporter.dimFromFolder("dim%-1"));
        // After dim%, $ becomes the namespace colon and % becomes a path slash.
        assertEquals("mymod:sky/deep", WaypointImporter.dimFromFolder("dim%mymod$sky%deep"));
        // dim%sky, with no number and no $, gives null, and so does a folder without the dim%
        // prefix.
        assertNull(WaypointImporter.dimFromFolder("dim%sky"));
        assertNull(WaypointImporter.dimFromFolder("waypoints"));
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static UUID id(String name) {
        // Name-based UUID from "OfflinePlayer:" plus the name, so every file and NBT entry written
        // for the same name carries the same id.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One waypoint line: name, initial, x, y, z, colour, a false field, type, then fixed trailing
     * fields; y is a string so a test can pass an unparsable one such as "x".
     */
    private static String wp(String name, int x, String y, int z, int color, int type) {
        return "waypoint:" + name + ":" + name.charAt(0) + ":" + x + ":" + y + ":" + z + ":" + color + ":false:" + type
                + ":gui.xaero_default:false:0:0:false\n";
    }

    /**
     * Names of the sources the importer flagged as belonging to the current world or server.
     */
    private static List<String> matching(List<WaypointImporter.Source> sources) {
        return sources.stream().filter(s -> s.matchesCurrent).map(s -> s.name).toList();
    }

    /** Clicks the n-th widget with this text on the open screen and returns what that printed. */
    private static String click(GameHost h, String text, int n) {
        // Matches every widget line of the screen dump that carries exactly this text; the text is
        // quoted so its characters are taken literally.
        Matcher m = Pattern.compile("widget \\w+ \"" + Pattern.quote(text) + "\" x=(\\d+) y=(\\d+) w=(\\d+) h=(\\d+)")
                .matcher(h.run("screen"));
        // find runs n+1 times, so n = 2 lands on the third match; too few matches fail the test
        // with the text as the message.
        for (int i = 0; i <= n; i++) assertTrue(m.find(), text);
        // Clicks the centre: a widget at x=100 with w=50 is clicked at x=125.
        int x = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2;
        int y = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2;
        return h.run("click " + x + " " + y, "screen");
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static void nbt(Path file, CompoundTag t) throws IOException {
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            // The tag goes out through a plain DataOutputStream, after the parent folders have
            // been created.
            NbtIo.m_128941_(t, out);
        }
    }

    private static CompoundTag who(String name) {
        CompoundTag c = new CompoundTag();
        c.m_128362_("uuid", id(name));
        c.m_128359_("username", name);
        return c;
    }

    private static ListTag list(Tag... tags) {
        ListTag l = new ListTag();
        l.addAll(List.of(tags));
        return l;
    }

    /**
     * An opac party tag: the owner entry, one member with a rank when member is non-null, and
     * exactly one ally id.
     */
    private static CompoundTag party(String owner, UUID ally, String member, String rank) {
        CompoundTag t = new CompoundTag();
        t.m_128365_("owner", who(owner));
        if (member != null) {
            CompoundTag m = who(member);
            m.m_128359_("rank", rank);
            t.m_128365_("members", list(m));
        }
        long hi = ally.getMostSignificantBits(), lo = ally.getLeastSignificantBits();
        // The ally id is stored as four ints, high bits first, so UUID(1, 2) gives [0, 1, 0, 2].
        t.m_128365_("allies", list(new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo})));
        return t;
    }

    /** player-claims file: one claim list in the overworld at the chunk pairs given. */
    private static CompoundTag opacClaims(boolean forced, int... xz) {
        ListTag positions = new ListTag();
        // xz is read as x, z pairs, so an odd count throws ArrayIndexOutOfBoundsException at the
        // last x.
        for (int i = 0; i < xz.length; i += 2) {
            CompoundTag p = new CompoundTag();
            p.m_128405_("x", xz[i]);
            p.m_128405_("z", xz[i + 1]);
            positions.add(p);
        }
        CompoundTag state = new CompoundTag(), claims = new CompoundTag(), dims = new CompoundTag(), t = new CompoundTag();
        // One state tag covers the whole claim list, so forced marks every pair given.
        state.m_128379_("forceloaded", forced);
        claims.m_128365_("state", state);
        claims.m_128365_("positions", positions);
        CompoundTag dim = new CompoundTag();
        dim.m_128365_("claims", list(claims));
        dims.m_128365_("minecraft:overworld", dim);
        t.m_128365_("dimensions", dims);
        return t;
    }
}
