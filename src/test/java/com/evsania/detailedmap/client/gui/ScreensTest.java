/*
 * Starts a GameHost per test through start() and drives each screen with text commands such as
 * key, click, drag, type, press, tick, login and as. It then checks which screen is open, the
 * config values and what ClientState holds once the server has synced back. Widgets are looked up
 * on the open screen by label or tooltip, edit boxes by their order, and click positions come from
 * the widgets themselves or from fixed layout arithmetic. h is set by start() and closed in
 * stop(), which also empties InputConstants.HELD, so a key held down in one test is not still down
 * in the next.
 */
package com.evsania.detailedmap.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsania.detailedmap.GameHost;
import com.evsania.detailedmap.RAConfig;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.ClientWaypoints;
import com.evsania.detailedmap.client.hud.DeathListOverlay;
import com.evsania.detailedmap.data.ClaimFlag;
import com.evsania.detailedmap.data.Rank;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.data.TeamStance;
import com.evsania.detailedmap.data.Waypoint;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each screen opens from its key or button and its controls act, driven as clicks and typing. */
class ScreensTest {
    @TempDir Path dir;
    /**
     * Stays null until start() runs, which is why stop() checks it before closing.
     */
    GameHost h;

    @AfterEach
    void stop() {
        if (h != null) h.close();
        // HELD is a static set, so it outlives the host; tests that send "key … down" would
        // otherwise leave that key held.
        InputConstants.HELD.clear();
    }

    static Screen open() { return Minecraft.m_91087_().f_91080_; }

    static List<AbstractWidget> widgets() {
        return open().m_6702_().stream().filter(w -> w instanceof AbstractWidget a && a.f_93624_)
                .map(w -> (AbstractWidget) w).toList();
    }

    /** The widget showing this label, or this tooltip for an icon-only button. */
    static AbstractWidget w(String name) {
        // Edit boxes are skipped so typed text equal to a label cannot match. The exact label is
        // tried first, then the tooltip, and the null check covers widgets without one.
        return widgets().stream().filter(w -> !(w instanceof EditBox) && (w.m_6035_().getString().equals(name)
                || w.tooltip() != null && w.tooltip().message().getString().equals(name)))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + name));
    }

    /**
     * The index counts only edit boxes, in widget order, so box(0) is the first text field on the
     * screen.
     */
    static EditBox box(int i) {
        return widgets().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).toList().get(i);
    }

    /**
     * Gives the point half-way across and half-way down the widget, as "x y" for a click or drag
     * command.
     */
    static String at(AbstractWidget w) {
        return (w.m_252754_() + w.m_5711_() / 2) + " " + (w.m_252907_() + w.m_93694_() / 2);
    }

    /**
     * Returns the command's output, which tests search for chat and status lines.
     */
    String tap(String name) { return h.run("click " + at(w(name))); }

    /**
     * Clicks the box first so that it has focus when the text is typed.
     */
    String typeIn(int i, String text) { return h.run("click " + at(box(i)), "type " + text); }

    String start(String... lines) {
        h = new GameHost(dir);
        return h.run(lines);
    }

    @Test
    void hubTilesOpenTheirScreens() {
        start("key key.raffmansmap.hub");
        String[] tiles = {"World Map", "Minimap", "Team", "Claims", "Waypoints", "Settings"};
        // Paired with tiles by index; the Minimap and Settings tiles both open SettingsScreen.
        Class<?>[] screens = {MapScreen.class, SettingsScreen.class, TeamScreen.class, ClaimsScreen.class,
                WaypointsScreen.class, SettingsScreen.class};
        for (int i = 0; i < tiles.length; i++) {
            tap(tiles[i]);
            assertInstanceOf(screens[i], open(), tiles[i]);
            // ESCAPE from each screen must lead back to the hub, and a further ESCAPE from the hub
            // closes all screens.
            h.run("press ESCAPE");
            assertInstanceOf(HubScreen.class, open());
        }
        h.run("press ESCAPE");
        assertNull(open());
    }

    @Test
    void radialMenuActsOnReleaseOrClick() {
        // Held V, pointer up (the claim sector), released: the chunk is claimed.
        start("key key.raffmansmap.quick down");
        String out = h.run("screen 213 70", "key key.raffmansmap.quick up", "tick");
        // The output must hold both the sector's label and the server's reply for chunk 0, 0.
        assertTrue(out.contains("Claim chunk") && out.contains("Chunk 0, 0 claimed"), out);
        assertNull(open());
        // Right (sector 2 of 8) toggles containers for others on the claim underfoot.
        h.run("key key.raffmansmap.quick down", "screen 273 120", "key key.raffmansmap.quick up", "tick");
        assertTrue(ClaimFlag.CONTAINERS.in(claim(0, 0).otherFlags));
        // A click on the lower-left sector opens a new waypoint.
        h.run("key key.raffmansmap.quick down", "click 171 162");
        assertInstanceOf(WaypointEditScreen.class, open());
    }

    @Test
    void mapMenuClaimsSearchesAndTeleports() throws Exception {
        // Written before the host starts, so the game runs at GUI scale 1, the scale at which the
        // fixed coordinates 427 239 are used below.
        Files.writeString(dir.resolve("options.txt"), "guiScale:1\n");
        start("tick 20", "key key.raffmansmap.map");
        tap("3D");
        // One tap on 3D leaves mapDiorama false, which also makes the status line read 2D further
        // down.
        assertFalse(RAConfig.CLIENT.mapDiorama.get());
        // The trailing 1 is an extra argument to click; it brings up the menu whose entries are
        // tapped next.
        h.run("click 427 239 1");
        // The reply counts claims against a limit: 1 of 500.
        assertTrue(tap("Claim this chunk").contains("claimed (1 / 500)"));
        tap("Map settings");
        // Read before the tap, so the check holds whatever the grid setting was.
        boolean grid = RAConfig.CLIENT.mapGrid.get();
        tap("Chunk grid");
        assertEquals(!grid, RAConfig.CLIENT.mapGrid.get());
        typeIn(0, "100 -50");
        h.run("press ENTER");
        // The first box takes "100 -50" and Enter moves the view there; the status line then shows
        // those coordinates, zoom 2.00x and 2D.
        assertTrue(h.run("screen 427 239").contains("\"100, -50   |   2.00x   |   2D\""));
        h.run("click 427 239 1");
        // The teleport goes to the middle of block 100, hence 100.5.
        assertTrue(tap("Teleport here").contains("Teleported Dev to 100.5"));
        assertNull(open());
    }

    /** Centre of a chunk on the claims map (the player stands in chunk 0, 0). */
    static String chunk(int x, int z) {
        AbstractWidget mode = w("Claim");
        // c offsets from the Claim button to chunk 0, 0 and px is the step per chunk, about 17.85.
        // For chunk(1, 1) the sums are x + 133.85 and y + 157.85, and the int cast truncates them
        // to x + 133 and y + 157.
        double c = 116, px = 232 / 208.0 * 16;
        return (int) (mode.m_252754_() + c + x * px) + " " + (int) (mode.m_252907_() + 24 + c + z * px);
    }

    @Test
    void claimsScreenClaimsSetsRightsAndMessage() {
        start("key key.raffmansmap.hub");
        tap("Claims");
        tap("Claim");
        // A drag from chunk -1, -1 to 1, 1 covers 3 × 3 = 9 chunks.
        assertTrue(h.run("drag " + chunk(-1, -1) + " " + chunk(1, 1), "tick").contains("9 chunks claimed"));
        // {player} is typed as written; it is saved by the button whose tooltip this is and
        // reaches ClientState.myEnterMsg after a tick.
        typeIn(0, "Hi {player}");
        tap("Save the message (empty removes it)");
        h.run("tick");
        assertEquals("Hi {player}", ClientState.myEnterMsg);
        tap("Manage");
        tap("Rights");
        h.run("click " + chunk(0, 0));
        // The ally-break toggle is found as the first visible widget 40 px wide, so it depends on
        // the Rights layout.
        AbstractWidget allyBreak = widgets().stream().filter(w -> w.m_5711_() == 40).findFirst().orElseThrow();
        h.run("click " + at(allyBreak));
        // The label counts the selection, here only chunk 0, 0.
        tap("Apply to 1 chunks");
        tap("Protection");
        tap("Keep loaded");
        h.run("tick");
        ClientState.ClaimView c = claim(0, 0);
        // The ally break flag comes from the 40 px toggle and forceload comes from Keep loaded.
        assertTrue(ClaimFlag.BREAK.in(c.allyFlags) && c.forceload);
        tap("Presets");
        // Save with the name box still empty gives no output.
        assertTrue(tap("Save").isEmpty());
        typeIn(0, "Farm");
        assertTrue(tap("Save").contains("Preset Farm saved"));
        assertTrue(tap("Unclaim 1 chunks").contains("1 chunks unclaimed"));
        h.run("tick");
        assertNull(claim(0, 0));
    }

    @Test
    void teamScreenCreatesInvitesPromotesAndKicks() {
        // Bob logs in at 10, 10 so there is a second player to invite.
        start("login Bob 10 10", "key key.raffmansmap.hub");
        tap("Team");
        tap("Create Team");
        typeIn(0, "Red");
        tap("Create Team");
        h.run("tick");
        assertEquals("Red", ClientState.team.name);
        tap("Invite");
        tap("Bob");
        // Picking Bob from the invite list returns to TeamScreen.
        assertInstanceOf(TeamScreen.class, open());
        // Bob accepts by command; ticks before and after let the invite and the new member sync.
        h.run("tick", "as Bob /rmap team accept Red", "tick");
        tap("Promote");
        h.run("tick");
        assertTrue(ClientState.team.members.stream().anyMatch(m -> m.name.equals("Bob") && m.rank == Rank.MEMBER));
        tap("Kick");
        // Answering No on the confirm screen keeps both members.
        tap("No");
        assertEquals(2, ClientState.team.members.size());
        tap("Kick");
        assertInstanceOf(ConfirmScreen.class, open());
        tap("Yes");
        h.run("tick");
        assertEquals(1, ClientState.team.members.size());
    }

    @Test
    void teamSettingsSaveEachChangedField() {
        // The team is made by command, so the settings open on the name Red.
        start("/rmap team create Red", "tick", "key key.raffmansmap.hub");
        tap("Team");
        tap("Team Settings");
        // Three backspaces erase "Red" before the new name is typed.
        h.run("click " + at(box(0)), "press BACKSPACE", "press BACKSPACE", "press BACKSPACE", "type Blue Fox");
        typeIn(1, "We build");
        // Clicks 45 px below the first box's top, 5 px in; the final check expects the team colour
        // to be ColorPalette.COLORS[0].
        h.run("click " + (box(0).m_252754_() + 5) + " " + (box(0).m_252907_() + 45));
        tap("Open team");
        tap("Aggressive");
        tap("Save");
        h.run("tick");
        ClientState.TeamView t = ClientState.team;
        assertEquals("Blue Fox", t.name);
        assertEquals("We build", t.desc);
        assertTrue(t.open);
        assertEquals(TeamStance.AGGRESSIVE, t.stance);
        // Only the low 24 bits are compared, so the top byte plays no part.
        assertEquals(ColorPalette.COLORS[0] & 0xFFFFFF, t.color & 0xFFFFFF);
    }

    /** Opens the logo editor of Dev's new team Red; gives its Pen button, beside the grid. */
    AbstractWidget openLogoEditor() {
        start("/rmap team create Red", "tick", "key key.raffmansmap.hub");
        tap("Team");
        tap("Team Settings");
        tap("Edit Logo");
        return w("Pen");
    }

    /** Saves the editor's logo and gives the logo that the server synced back. */
    int[] saveLogo() {
        // The tick lets the server store the logo and sync it back before it is read by team id.
        tap("Save");
        h.run("tick");
        return ClientState.teamLogos.get(ClientState.team.id);
    }

    @Test
    void pixelEditorPaintsAndSavesTheLogo() {
        AbstractWidget pen = openLogoEditor();
        // The grid ends 14 px left of Pen and is 16 cells of 12 px. gx + 6 hits column 0, gx + 18
        // column 1 and gx + 42 column 3, since 42 / 12 = 3.5. A cell (col, row) lands at logo[row
        // * 16 + col].
        int gx = pen.m_252754_() - 14 - 16 * 12, gy = pen.m_252907_();
        h.run("click " + (gx + 6) + " " + (gy + 6),
                "drag " + (gx + 6) + " " + (gy + 18) + " " + (gx + 42) + " " + (gy + 18));
        // The hex field takes only hex digits.
        h.run("click " + at(box(0)), "press END");
        for (int i = 0; i < 6; i++) h.run("press BACKSPACE");
        // The two z's are dropped, leaving the six hex digits 00FF00.
        h.run("type 00zzFF00");
        assertEquals("00FF00", box(0).m_94155_());
        // Paints cell (1, 0) in the new colour, which is saved as 0xFF00FF00.
        h.run("click " + (gx + 18) + " " + (gy + 6));
        int[] logo = saveLogo();
        assertEquals(0xFFE53935, logo[0]);
        assertEquals(0xFF00FF00, logo[1]);
        assertEquals(0xFFE53935, logo[16 + 3]);
        // Cell (2, 0) was never painted, so it stays 0.
        assertEquals(0, logo[2]);
    }

    @Test
    void browserAsksToJoinAndDeclaresWar() {
        // Bob's team Blue is the row the browser offers to join.
        start("login Bob 10 10", "as Bob /rmap team create Blue", "tick", "key key.raffmansmap.hub");
        tap("Team");
        tap("All Teams");
        tap("Ask to join");
        // The tick is needed before the row shows Cancel request.
        assertTrue(h.run("tick", "screen").contains("Cancel request"));
        tap("Cancel request");
        // Dev makes his own team Red only after the join request is cancelled.
        h.run("tick", "/rmap team create Red", "tick");
        tap("Declare war");
        tap("Yes");
        h.run("tick");
        // Blue's id is taken from allTeams, and isEnemy on it confirms the declared war.
        assertTrue(ClientState.team.isEnemy(ClientState.allTeams.stream().filter(r -> r.name.equals("Blue"))
                .findFirst().orElseThrow().id));
        // Once at war, the row offers Offer peace instead.
        assertTrue(h.run("screen").contains("Offer peace"));
    }

    @Test
    void inviteIgnoresABlankNameAndSendsATypedOne() {
        start("login Bob 10 10", "/rmap team create Red", "tick", "key key.raffmansmap.hub");
        tap("Team");
        tap("Invite");
        // Send with an empty box keeps InviteScreen open.
        tap("Send");
        assertInstanceOf(InviteScreen.class, open());
        typeIn(0, "Bob");
        // The output holds the invite as Bob's chat line, and sending returns to TeamScreen.
        assertTrue(tap("Send").contains("[chat Bob] [Map] You were invited to team Red"));
        assertInstanceOf(TeamScreen.class, open());
    }

    @Test
    void ranksTogglesAPermission() {
        start("/rmap team create Red", "tick", "key key.raffmansmap.hub");
        tap("Team");
        tap("Ranks");
        // Read before the click, so the check holds whichever way the toggle starts.
        boolean had = ClientState.team.perms.get(Rank.OFFICER).contains(TeamPerm.CLAIM);
        // The permission toggle is the first visible widget 22 px wide.
        h.run("click " + at(widgets().stream().filter(w -> w.m_5711_() == 22).findFirst().orElseThrow()), "tick");
        assertEquals(!had, ClientState.team.perms.get(Rank.OFFICER).contains(TeamPerm.CLAIM));
    }

    @Test
    void trustAddsByNameAndRemoves() {
        start("login Bob 10 10", "/rmap team create Red", "tick", "key key.raffmansmap.hub");
        tap("Team");
        tap("Trust");
        // Add with an empty box gives no output.
        assertTrue(tap("Add").isEmpty());
        typeIn(0, "Bob");
        tap("Add");
        h.run("tick");
        assertEquals("Bob", ClientState.myTrusted.get(0).name());
        tap("Remove");
        h.run("tick");
        assertTrue(ClientState.myTrusted.isEmpty());
    }

    @Test
    void waypointsListAddsHidesAndDeletes() {
        start("key key.raffmansmap.hub");
        tap("Waypoints");
        // Add at my position opens the edit screen, and Save returns to the list.
        tap("Add at my position");
        tap("Save");
        assertInstanceOf(WaypointsScreen.class, open());
        Waypoint wp = ClientWaypoints.all().get(0);
        // The eye button is found by its tooltip, as it has no label.
        tap("Shown in the world (click to hide)");
        assertTrue(ClientWaypoints.hiddenInWorld(wp.id));
        tap("Delete");
        assertTrue(ClientWaypoints.all().isEmpty());
    }

    @Test
    void newWaypointKeySavesToTheWorldFile() {
        start("key key.raffmansmap.waypoint");
        h.run("click " + at(box(0)), "press END");
        // Eight backspaces from the end clear the prefilled name.
        for (int i = 0; i < 8; i++) h.run("press BACKSPACE");
        h.run("type Home");
        h.run("click " + at(box(1)), "press BACKSPACE", "type 120");
        tap("Home");
        tap("Save");
        assertNull(open());
        // The host is closed and a new one started on the same directory, so the waypoint must
        // come back from the world file.
        h.close();
        h = new GameHost(dir);
        Waypoint wp = ClientWaypoints.all().get(0);
        assertEquals("Home", wp.name);
        assertEquals(120, wp.x);
        assertTrue(Files.exists(dir.resolve("raffmansmap/sp_world/waypoints.dat")));
    }

    @Test
    void importScreenTakesXaeroWaypointsOnce() throws Exception {
        // Writes one waypoint line named Mine in the folder layout and file name the import reads.
        Path dim = Files.createDirectories(dir.resolve("xaero/minimap/world/dim%0"));
        Files.writeString(dim.resolve("mw$default_1.txt"), "waypoint:Mine:M:100:30:-200:4:false:0\n");
        start("key key.raffmansmap.hub");
        tap("Waypoints");
        tap("Import");
        // The first Import opens the import screen and the second runs it.
        tap("Import");
        assertTrue(h.run("screen").contains("Imported 1 waypoints from world."));
        // Importing again finds only a waypoint it already has and adds nothing.
        tap("Import");
        assertTrue(h.run("screen").contains("Nothing new in world."));
        assertEquals("Mine", ClientWaypoints.all().get(0).name);
    }

    @Test
    void settingsTabsToggleAndCycle() {
        start("key key.raffmansmap.hub");
        tap("Settings");
        tap("Minimap");
        tap("Shape: Square");
        // Tapping the shape label moves minimapShape to 1.
        assertEquals(1, RAConfig.CLIENT.minimapShape.get());
        tap("General");
        boolean list = RAConfig.CLIENT.deathList.get();
        tap("Show death list");
        assertEquals(!list, RAConfig.CLIENT.deathList.get());
        tap("Menu size: Auto");
        // Each tap moves to the next size; after two taps, from Auto through 1, menuScale is 2 and
        // the screen is 427 wide.
        tap("Menu size: 1");
        assertEquals(2, RAConfig.CLIENT.menuScale.get());
        assertEquals(427, open().f_96543_);
    }

    @Test
    void placementScreensDragToACorner() {
        start("key key.raffmansmap.hub");
        tap("Minimap");
        tap("Move minimap…");
        // Drags the minimap from 350, 50 to 100, 150 and confirms with Enter, which stores corner
        // 3.
        h.run("drag 350 50 100 150", "press ENTER");
        assertEquals(3, RAConfig.CLIENT.minimapCorner.get());
        tap("General");
        tap("Move death list…");
        int[] r = DeathListOverlay.layout(open().f_96543_, open().f_96544_);
        // layout gives the death list's box; 2 px inside its top-left corner grabs it, and the
        // drop at 20, 200 gives corner 3 again.
        h.run("drag " + (r[0] + 2) + " " + (r[1] + 2) + " 20 200");
        tap("Done");
        assertEquals(3, RAConfig.CLIENT.deathListCorner.get());
        // Done closes the placement screen.
        assertFalse(open() instanceof DeathListPlaceScreen);
    }

    // ── the rules the screens rest on ──

    void clear(int i, int n) {
        // Focuses box i and moves to the end, so n backspaces remove its last n characters.
        h.run("click " + at(box(i)), "press END");
        for (int k = 0; k < n; k++) h.run("press BACKSPACE");
    }

    @Test
    void createTeamNeedsTwoLettersAfterTrimming() {
        start("key key.raffmansmap.hub");
        tap("Team");
        tap("Create Team");
        // Enter on an empty box, then " A", which trims to one letter: both are refused and no
        // team is made.
        h.run("press ENTER", "type  A", "press ENTER", "tick");
        assertInstanceOf(CreateTeamScreen.class, open());
        assertNull(ClientState.team);
        // Adding b gives " Ab", which trims to the accepted name Ab.
        h.run("type b", "press ENTER", "tick");
        assertEquals("Ab", ClientState.team.name);
    }

    @Test
    void waypointCoordinatesTakeOnlyNumbersAndABlankNameFallsBack() {
        start("key key.raffmansmap.waypoint");
        clear(0, 8);
        // Leading and trailing spaces are trimmed from "  Base ".
        h.run("type   Base ");
        clear(1, 1);
        // Only digits are kept from "1a2-", so x becomes 12.
        h.run("type 1a2-");
        clear(2, 3);
        // A lone minus sign is not a number; y comes out as -60.
        h.run("type -");
        clear(3, 1);
        // The field stops at nine characters, so the last 9 is cut: -12345678.
        h.run("type -123456789");
        assertEquals("-12345678", box(3).m_94155_());
        tap("Save");
        Waypoint wp = ClientWaypoints.all().get(0);
        assertEquals("Base", wp.name);
        assertEquals(12, wp.x);
        assertEquals(-60, wp.y);
        assertEquals(-12345678, wp.z);
        h.run("key key.raffmansmap.hub");
        tap("Waypoints");
        tap("Edit");
        clear(0, 4);
        // Saving with the name cleared falls back to the name Waypoint.
        tap("Save");
        assertEquals("Waypoint", ClientWaypoints.all().get(0).name);
    }

    static ClientState.ClaimView claim(int x, int z) {
        return ClientState.claimAt("minecraft:overworld", ChunkPos.m_45589_(x, z));
    }

    @Test
    void claimDragIsCutTo9x9AndSelectionTakesOnlyOwnClaims() {
        // Bob claims his own chunk first, so the area holds a claim Dev cannot select.
        start("login Bob 88 88", "as Bob /rmap claim", "key key.raffmansmap.hub");
        tap("Claims");
        tap("Claim");
        // The 13 × 13 drag from -6 to 6 is cut to 9 × 9 from its start corner: 81 chunks, from -6
        // to 2 on each axis.
        assertTrue(h.run("drag " + chunk(-6, -6) + " " + chunk(6, 6), "tick").contains("81 chunks claimed"));
        assertTrue(claim(-6, -6) != null && claim(2, 2) != null && claim(3, 3) == null && claim(-6, 3) == null);
        tap("Manage");
        h.run("drag " + chunk(-1, -1) + " " + chunk(6, 6));
        // The Manage drag spans -1 to 6, but Dev only owns -1 to 2 there, so 4 × 4 = 16 chunks are
        // taken.
        assertTrue(h.run("screen").contains("Apply to 16 chunks"));
        h.run("click " + chunk(0, 0));
        // Clicking a selected chunk removes it: 16 - 1 = 15.
        assertTrue(h.run("screen").contains("Apply to 15 chunks"));
        h.run("drag " + chunk(-1, -1) + " " + chunk(0, 0) + " 1");
        // The drag with a trailing 1 removes -1, -1 to 0, 0; 0, 0 is already out, so 15 - 3 = 12.
        assertTrue(h.run("screen").contains("Apply to 12 chunks"));
        tap("All");
        assertTrue(h.run("screen").contains("Apply to 81 chunks"));
    }

    @Test
    void pixelFillStopsAtOtherColoursAndUndoTakesItBack() {
        AbstractWidget pen = openLogoEditor();
        // px, py locate the palette: Pen's left edge and 68 px below the grid's top.
        int gx = pen.m_252754_() - 14 - 16 * 12, gy = pen.m_252907_(), px = pen.m_252754_(), py = gy + 68;
        // Paints cells (1, 0) and (0, 1) in the pen's starting colour.
        h.run("click " + (gx + 18) + " " + (gy + 6), "click " + (gx + 6) + " " + (gy + 18));
        tap("Fill");
        // Chooses a palette swatch; the asserts show the fill colour that results, 0xFF66BB6A.
        h.run("click " + (px + 7 * 13 + 5) + " " + (py + 13 + 5));
        // (0, 0) is shut in by the two red cells; (5, 5) fills all the rest.
        h.run("click " + (gx + 6) + " " + (gy + 6), "click " + (gx + 66) + " " + (gy + 66));
        // Cell (15, 15) gets a click with a trailing 1, and the Undo that follows removes it, so
        // cell 255 keeps the fill colour.
        h.run("click " + (gx + 186) + " " + (gy + 186) + " 1");
        tap("Undo");
        int[] logo = saveLogo();
        assertEquals(0xFF66BB6A, logo[0]);
        assertEquals(0xFFE53935, logo[1]);
        assertEquals(0xFFE53935, logo[16]);
        assertEquals(0xFF66BB6A, logo[2]);
        assertEquals(0xFF66BB6A, logo[255]);
    }

    @Test
    void pixelUndoButtonTakesBackTheFirstStroke() {
        AbstractWidget pen = openLogoEditor();
        int gx = pen.m_252754_() - 14 - 16 * 12, gy = pen.m_252907_();
        h.run("click " + (gx + 6) + " " + (gy + 6));
        tap("Undo");
        // After the undo, only cell (1, 0) carries paint, so logo[0] is 0.
        h.run("click " + (gx + 18) + " " + (gy + 6));
        int[] logo = saveLogo();
        assertEquals(0, logo[0]);
        assertEquals(0xFFE53935, logo[1]);
    }

    @Test
    void teamBrowserSearchMatchesNameOrLeader() {
        // Two teams with different leaders: Bob leads Blue, Cat leads Crimson.
        start("login Bob 10 10", "login Cat 20 20", "as Bob /rmap team create Blue", "as Cat /rmap team create Crimson",
                "tick", "key key.raffmansmap.hub");
        tap("Team");
        tap("All Teams");
        assertEquals(2, rows());
        // "BL" matches Blue regardless of case.
        typeIn(0, "BL");
        assertEquals(1, rows());
        // "cat" matches no team name but matches Crimson's leader.
        h.run("press BACKSPACE", "press BACKSPACE", "type cat");
        assertEquals(1, rows());
        assertTrue(h.run("screen").contains("\"Crimson\""));
        // "catz" matches nothing; four backspaces empty the box and both rows return.
        h.run("type z");
        assertEquals(0, rows());
        for (int i = 0; i < 4; i++) h.run("press BACKSPACE");
        assertEquals(2, rows());
    }

    /** Team rows of the browser list: blank buttons in line with the search box. */
    static int rows() {
        // Counts widgets 20 px tall whose left edge lines up with the search box.
        return (int) widgets().stream().filter(w -> w.m_252754_() == box(0).m_252754_() && w.m_93694_() == 20).count();
    }
}
