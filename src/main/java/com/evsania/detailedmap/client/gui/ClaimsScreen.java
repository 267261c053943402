/*
 * Provides the claim manager: a square chunk map on the left and a side panel whose widgets depend
 * on the mode and, in select mode, the tab. In claim mode, a press and release on the map become a
 * chunk rectangle sent as a claim or unclaim area request. In select mode, the same gesture builds
 * a local set of manageable claims that the apply, unclaim and forceload buttons act on. The draft
 * ally, other and protect bit masks, the selection and the message draft are local; requests go
 * out through RANetwork.action with a CompoundTag, and no handler here assigns ClientState fields.
 * renderContent draws the map, overlays and panel text and stores a tooltip that renderOverlay
 * draws. Mode, tab, message target and the diorama failure flag are static, so they outlive a
 * single screen.
 */
package com.evsania.detailedmap.client.gui;

import com.evsania.detailedmap.RaffmansMap;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.diorama.DioramaLevel;
import com.evsania.detailedmap.client.diorama.DioramaSession;
import com.evsania.detailedmap.client.diorama.DioramaView;
import com.evsania.detailedmap.client.map.MapCache;
import com.evsania.detailedmap.client.map.MapView;
import com.evsania.detailedmap.data.ClaimFlag;
import com.evsania.detailedmap.data.ClaimPreset;
import com.evsania.detailedmap.data.ClaimProtect;
import com.evsania.detailedmap.data.TeamPerm;
import com.evsania.detailedmap.network.RANetwork;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

import org.lwjgl.glfw.GLFW;

/**
 * The claim manager: claim areas of up to 9×9 chunks, or switch to select mode to
 * manage existing claims (rights, protection, forceload) and save presets.
 */
public class ClaimsScreen extends BaseScreen {

    /**
     * Claim mode sends area requests when a drag is released; select mode only changes the local
     * selection, which later buttons send.
     */
    private enum Mode {
        CLAIM, SELECT
    }

    /**
     * Sub-panels of select mode; build() adds a different widget set for each, while the apply and
     * unclaim buttons below them are shared by all three.
     */
    private enum Tab {
        RIGHTS, PROTECT, PRESETS
    }

    /** Remember the working mode and tab across open/close. */
    private static Mode lastMode = Mode.CLAIM;
    private static Tab lastTab = Tab.RIGHTS;

    /**
     * Half-width of the viewed area in chunks: the map spans 2*RADIUS+1 = 13 chunks (208 blocks,
     * the divisor in renderContent's scale), the anchor scan reaches RADIUS+1 and select-all
     * reaches RADIUS+2.
     */
    private static final int RADIUS = 6;

    /**
     * Besides drawing the flat map, this view supplies the block-to-screen transforms (px, py,
     * worldX, worldZ) used for overlays and hit testing, even in frames where the diorama draws
     * the picture.
     */
    private final MapView view = new MapView();
    /** Top-down diorama view, drawn in place of the flat map when available. */
    private final DioramaView tdv = new DioramaView();
    /** Set when the top-down pass blew up, so we don't retry (and spam) each frame. */
    private static boolean topBroken;
    /**
     * Per-instance copies of the remembered mode and tab; setMode and setTab write both, so the
     * next screen opens where this one left off.
     */
    private Mode mode = lastMode;
    private Tab tab = lastTab;

    // viewed area + dimension (taken from the own player when opened)
    private int centerX;
    private int centerZ;
    /**
     * Dimension id used for every ClaimView lookup and sent in each request; it falls back to the
     * overworld id when no player or level exists at construction.
     */
    private String dim;

    // select-mode
    private final LongOpenHashSet selection = new LongOpenHashSet();
    /**
     * Chunk under the press that started a drag, null when no drag is active; dragButton holds 0
     * for left, 1 for right and -1 for none, and the two together drive the live preview and the
     * release handler.
     */
    private ChunkPos dragStart;
    private int dragButton = -1;

    // map geometry
    private int mapX;
    /**
     * mapS is the side of the square map in GUI pixels and mapX/mapY its top-left corner, all
     * assigned in build() and read by rendering and hit testing.
     */
    private int mapY;
    private int mapS;

    /**
     * Only takes effect together with ClientState.bypass; sendArea adds the server flag when both
     * are true.
     */
    private boolean serverMode;

    // draft values (the settings that are applied)
    private int draftAlly;
    /**
     * Bit masks of ClaimFlag bits for allies and others and of ClaimProtect bits; the toggles XOR
     * single bits into them and apply sends them unchanged.
     */
    private int draftOther;
    private int draftProtect;
    /**
     * draftTouched marks user edits so that a new first selection does not overwrite them; apply
     * clears it again.
     */
    private boolean draftTouched;
    /**
     * Name of the preset the drafts came from, empty once they were loaded from a chunk or edited
     * by hand; it drives the preset-row highlight and the "from preset" label.
     */
    private String draftSource = "";

    /**
     * Text of the preset-name field, kept in a field so it is restored whenever the field widget
     * is rebuilt.
     */
    private String presetName = "";

    /** The enter-message editor: 0 self, 1 team, 2 server. */
    private static int msgTarget;
    /**
     * Unsaved editor text; null means the box shows the stored message for msgTarget. It is reset
     * on target change and after saving.
     */
    @Nullable
    private String msgDraft;

    /** Tooltip for the hovered chunk or the drag preview (rendered last). */
    @Nullable
    private List<Component> pendingTip;

    /** While dragging: chunks an "add" drag would add / a "neg" (un)claim would free. */
    private int previewAdd = -1;
    /**
     * Both stay -1 unless a claim-mode drag is over the map; renderContent resets them each frame
     * and sets exactly one, which the budget bar and the drag tooltip both read.
     */
    private int previewFree = -1;

    /**
     * Integer.MIN_VALUE is the sentinel for "no chunk to pre-select".
     */
    public ClaimsScreen(@Nullable Screen parent) {
        this(parent, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /** Unless selX is Integer.MIN_VALUE: open centered on (selX, selZ) in select mode with that chunk picked. */
    public ClaimsScreen(@Nullable Screen parent, int selX, int selZ) {
        super(parent, Icon.CLAIM, Component.m_237115_("raffmansmap.claims.title"), 480, 300);
        // Without a player or level, the center stays at chunk 0,0 (the field defaults) and the
        // overworld id is assumed.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91073_ != null) {
            dim = mc.f_91073_.m_46472_().m_135782_().toString();
            ChunkPos cp = mc.f_91074_.m_146902_();
            centerX = cp.f_45578_;
            centerZ = cp.f_45579_;
        } else {
            dim = "minecraft:overworld";
        }
        // Seeding runs before the optional select, so a manageable pre-selected chunk
        // (draftTouched still false) then replaces the preset values with its own settings.
        seedDraftFromPreset();
        if (selX != Integer.MIN_VALUE) {
            centerX = selX;
            centerZ = selZ;
            // The mode switches to SELECT even if the chunk is not manageable, in which case
            // select() leaves the selection empty; lastMode is not updated here.
            mode = Mode.SELECT;
            select(ChunkPos.m_45589_(selX, selZ), true);
        }
    }

    /** The preset the drafts start from: the chosen default, else the built-in fallback. */
    private static ClaimPreset defaultPreset() {
        // Names match case-insensitively and the first match in list order wins; an empty or
        // unknown default falls through to ClaimPreset.defaults().
        for (ClaimPreset p : ClientState.presets) {
            if (p.name.equalsIgnoreCase(ClientState.defaultPreset)) {
                return p;
            }
        }
        return ClaimPreset.defaults();
    }

    /** Fill the drafts from the currently-chosen default preset. */
    private void seedDraftFromPreset() {
        ClaimPreset def = defaultPreset();
        draftAlly = def.ally;
        draftOther = def.other;
        draftProtect = def.protect;
        draftSource = def.name;
    }

    /** Whether this chunk is a claim the player may manage (so select mode can touch it). */
    private boolean selectable(long key) {
        ClientState.ClaimView c = ClientState.claimAt(dim, key);
        return c != null && ClientState.canManage(c);
    }

    /**
     * Add/remove a chunk from the selection. Only manageable claims can be selected;
     * the first chunk of an empty selection seeds the draft unless it was edited.
     */
    private void select(long key, boolean on) {
        if (on) {
            if (!selectable(key)) {
                return;
            }
            // Only the step from an empty set to one chunk loads the draft, so selecting A then B
            // leaves the drafts holding A's settings.
            boolean first = selection.isEmpty();
            selection.add(key);
            if (first && !draftTouched) {
                loadDraftFrom(key);
            }
        } else {
            selection.remove(key);
        }
    }

    /**
     * Copies a claim's current settings into the drafts without marking them touched, so a later
     * first selection may replace them again; a missing claim leaves the drafts as they are.
     */
    private void loadDraftFrom(long key) {
        ClientState.ClaimView c = ClientState.claimAt(dim, key);
        if (c == null) {
            return;
        }
        draftAlly = c.allyFlags;
        draftOther = c.otherFlags;
        draftProtect = c.protect;
        draftSource = "";
    }

    /**
     * Loading a preset counts as an edit: draftTouched is set, so selecting chunks afterwards
     * keeps the preset values instead of the chunk's.
     */
    private void loadDraftFrom(ClaimPreset p) {
        draftAlly = p.ally;
        draftOther = p.other;
        draftProtect = p.protect;
        draftSource = p.name;
        draftTouched = true;
    }

    private long[] selectionArray() {
        return selection.toLongArray();
    }

    /** All selected chunks forceloaded? (Then the button offers to remove forceload.) */
    private boolean allSelectedForced() {
        // An empty selection counts as not forced, so the button offers to turn forceload on; one
        // selected chunk without a ClaimView or without forceload also makes this false.
        if (selection.isEmpty()) {
            return false;
        }
        for (long key : selection) {
            ClientState.ClaimView c = ClientState.claimAt(dim, key);
            if (c == null || !c.forceload) {
                return false;
            }
        }
        return true;
    }

    private CompoundTag selectionTag() {
        // Shared payload for selection-based requests: the dimension plus the selected chunk keys
        // as a long array, in hash-set iteration order.
        CompoundTag t = new CompoundTag();
        t.m_128359_("dim", dim);
        t.m_128388_("chunks", selectionArray());
        return t;
    }

    // ---- layout ----------------------------------------------------------

    @Override
    protected void build() {
        // square map on the left …
        mapS = Math.min(ph - 30 - 24 - 12, 232);
        // mapS reserves 30+24+12 pixels of the panel height ph and is capped at 232 pixels; for
        // example, a ph of 280 gives 214.
        mapX = left + 8;
        mapY = contentTop() + 24;
        // … mode buttons above it
        int half = (mapS - 4) / 2;
        // The two mode buttons split mapS minus a 4 px gap; with mapS 232, each is 114 px wide.
        m_142416_(new IconButton(mapX, contentTop(), half, 20, Icon.CLAIM,
                Component.m_237115_("raffmansmap.claims.mode_claim"),
                        b -> setMode(Mode.CLAIM))
                .selected(mode == Mode.CLAIM)
                .tip(Component.m_237115_("raffmansmap.claims.mode_claim_tip")));
        m_142416_(new IconButton(mapX + half + 4, contentTop(), half, 20, Icon.CURSOR,
                Component.m_237115_("raffmansmap.claims.mode_select"),
                        b -> setMode(Mode.SELECT))
                .selected(mode == Mode.SELECT)
                .tip(Component.m_237115_("raffmansmap.claims.mode_select_tip")));

        // The right panel starts 10 px right of the map and ends 8 px before the panel edge;
        // renderContent repeats this calculation, so both places must change together.
        int rx = mapX + mapS + 10;
        int rw = left + pw - 8 - rx;
        int y = contentTop() + 34;
        if (mode == Mode.CLAIM) {
            // The server-mode toggle exists only for players with bypass; without bypass, sendArea
            // ignores serverMode anyway.
            if (ClientState.bypass) {
                m_142416_(
                        new ToggleButton(rx, y + 56, rw, 18, Icon.SHIELD, Component.m_237115_("raffmansmap.claims.server_mode"),
                                () -> serverMode, v -> serverMode = v));
            }
            m_142416_(new IconButton(rx, top + ph - 26, rw, 18, Icon.CLAIM,
                    Component.m_237115_("raffmansmap.claims.claim_here"),
                    b -> RANetwork.action("claim.here")));
            // Claim mode stops here, so none of the select-mode widgets are added. The editor's y
            // equals renderContent's cy + 98, which keeps its labels aligned.
            buildMessageEditor(rx, rw, contentTop() + 34 + 98);
            return;
        }

        // ---- select mode panel ----
        int hw = (rw - 4) / 2;
        // Select-all tries every chunk within RADIUS+2 of the center, a 17×17 block of 289 keys;
        // select() drops those that are not manageable claims, so free and foreign chunks never
        // enter the set.
        m_142416_(new IconButton(rx, y, hw, 16, Icon.CHECK,
                Component.m_237115_("raffmansmap.claims.select_all"),
                        b -> {
            // everything you may manage around the viewed center
            for (int dx = -RADIUS - 2; dx <= RADIUS + 2; dx++) {
                for (int dz = -RADIUS - 2; dz <= RADIUS + 2; dz++) {
                    select(ChunkPos.m_45589_(centerX + dx, centerZ + dz), true);
                }
            }
            m_232761_();
        }).tip(Component.m_237115_("raffmansmap.claims.select_all_tip")));
        // Its enabled state is fixed when the widgets are built, from the selection at that
        // moment.
        m_142416_(new IconButton(rx + hw + 4, y, hw, 16, Icon.CLOSE,
                Component.m_237115_("raffmansmap.claims.select_none"),
                        b -> {
            selection.clear();
            m_232761_();
        }).enabled(!selection.isEmpty()));
        y += 20;

        // tabs
        int tw = (rw - 8) / 3;
        // The three tabs share rw minus two 4 px gaps.
        m_142416_(new IconButton(rx, y, tw, 18, Icon.KEY,
                Component.m_237115_("raffmansmap.claims.tab_rights"),
                        b -> setTab(Tab.RIGHTS)).selected(tab == Tab.RIGHTS));
        m_142416_(new IconButton(rx + tw + 4, y, tw, 18, Icon.SHIELD,
                Component.m_237115_("raffmansmap.claims.tab_protect"),
                        b -> setTab(Tab.PROTECT)).selected(tab == Tab.PROTECT));
        m_142416_(new IconButton(rx + 2 * (tw + 4), y, tw, 18, Icon.STAR,
                Component.m_237115_("raffmansmap.claims.tab_presets"),
                        b -> setTab(Tab.PRESETS)).selected(tab == Tab.PRESETS));
        y += 22;

        // Row of the apply button; the preset list limit and the name field are placed relative to
        // it.
        int applyY = top + ph - 48;
        switch (tab) {
            case RIGHTS -> {
                // Two toggle columns per flag, allies at rw-88 and others at rw-42. renderContent
                // draws the headers and flag labels at the same offsets with the same 16 px row
                // step, so both loops must stay in step.
                int colA = rx + rw - 88;
                int colB = rx + rw - 42;
                int ry = y + 12;
                for (ClaimFlag f : ClaimFlag.values()) {
                    m_142416_(
                            new ToggleButton(colA, ry, 40, 15, null, Component.m_237119_(), () -> f.in(draftAlly),
                                    v -> {
                                // XOR flips just this flag's bit; any manual change detaches the
                                // drafts from a preset name.
                                draftAlly ^= f.bit;
                                draftTouched = true;
                                draftSource = "";
                            }));
                    m_142416_(
                            new ToggleButton(colB, ry, 40, 15, null, Component.m_237119_(), () -> f.in(draftOther),
                                    v -> {
                                draftOther ^= f.bit;
                                draftTouched = true;
                                draftSource = "";
                            }));
                    ry += 16;
                }
            }
            case PROTECT -> {
                int ry = y;
                for (ClaimProtect p : ClaimProtect.values()) {
                    m_142416_(
                            new ToggleButton(rx, ry, rw, 16, Icon.of(p), Component.m_237115_(p.langKey()),
                                    () -> p.in(draftProtect), v -> {
                                draftProtect ^= p.bit;
                                draftTouched = true;
                                draftSource = "";
                            }));
                    ry += 17;
                }
                ry += 5;
                // forced is captured at build time, so the button's label and the value it sends
                // reflect the selection as it was when the widgets were built.
                boolean forced = allSelectedForced();
                m_142416_(new IconButton(rx, ry, rw, 18, Icon.ANCHOR,
                        Component.m_237115_(forced ? "raffmansmap.claims.forceload_off" : "raffmansmap.claims.forceload_on"),
                                b -> {
                    CompoundTag t = selectionTag();
                    // Sends the opposite of the current state: if every selected chunk is forced,
                    // forceload is switched off; otherwise it is switched on for the whole
                    // selection.
                    t.m_128379_("value", !forced);
                    RANetwork.action("claim.forceload", t);
                }).selected(forced).enabled(!selection.isEmpty())
                        .tip(Component.m_237115_("raffmansmap.claims.forceload_tip")));
            }
            case PRESETS -> {
                int ry = y;
                // Rows are 17 px each and fit between the list top and 26 px above applyY, with at
                // least one. For example, 100 px of room gives 5 rows, and presets beyond that are
                // not listed.
                int maxRows = Math.max(1, (applyY - 26 - ry) / 17);
                int shown = 0;
                for (ClaimPreset p : ClientState.presets) {
                    if (shown++ >= maxRows) {
                        break; // no room for more rows
                    }
                    // The default is matched case-insensitively, as in defaultPreset(); it gets a
                    // gold load button and a green default marker.
                    boolean isDef = p.name.equalsIgnoreCase(ClientState.defaultPreset);
                    m_142416_(
                            new IconButton(rx, ry, rw - 44, 16, Icon.STAR, Component.m_237113_(p.name),
                                    b -> {
                                // Loading marks the drafts touched and sets draftSource, which the
                                // next layout uses to highlight this row.
                                loadDraftFrom(p);
                                m_232761_();
                            }).selected(p.name.equalsIgnoreCase(draftSource)).color(isDef ? 0xFFFFD54F : 0xFF6B7385)
                                    .tip(Component.m_237115_("raffmansmap.claims.preset_load_tip")));
                    // Setting the default and deleting only send requests; the rows change only
                    // once ClientState.presets and defaultPreset change.
                    m_142416_(new IconButton(rx + rw - 42, ry, 20, 16, Icon.CHECK,
                            Component.m_237119_(),
                                    b -> {
                        CompoundTag t = new CompoundTag();
                        t.m_128359_("name", p.name);
                        RANetwork.action("preset.default", t);
                    }).selected(isDef).color(isDef ? 0xFF5CCB78 : 0xFF6B7385)
                            .tip(Component.m_237115_("raffmansmap.claims.preset_default_tip")));
                    m_142416_(new IconButton(rx + rw - 20, ry, 20, 16, Icon.TRASH,
                            Component.m_237119_(),
                                    b -> {
                        CompoundTag t = new CompoundTag();
                        t.m_128359_("name", p.name);
                        RANetwork.action("preset.delete", t);
                    }).danger().tip(Component.m_237115_("raffmansmap.gui.delete")));
                    ry += 17;
                }
                // The name field and save button sit 22 px above the apply row, leaving room for
                // the field's 18 px height.
                int ey = applyY - 22;
                EditBox name = new EditBox(f_96547_, rx, ey, rw - 64, 18,
                        Component.m_237115_("raffmansmap.claims.preset_name"));
                name.m_94199_(24);
                name.m_94144_(presetName);
                name.m_257771_(Component.m_237115_("raffmansmap.claims.preset_name"));
                name.m_94151_(s -> presetName = s);
                m_142416_(name);
                m_142416_(new IconButton(rx + rw - 60, ey, 60, 18, Icon.PLUS,
                        Component.m_237115_("raffmansmap.gui.save"),
                                b -> {
                    // Whitespace-only names are ignored; otherwise the trimmed name is sent with
                    // the current drafts as a non-default preset.
                    if (presetName.isBlank()) {
                        return;
                    }
                    CompoundTag t = new CompoundTag();
                    t.m_128359_("name", presetName.trim());
                    t.m_128405_("ally", draftAlly);
                    t.m_128405_("other", draftOther);
                    t.m_128405_("protect", draftProtect);
                    t.m_128379_("default", false);
                    RANetwork.action("preset.save", t);
                    // draftSource takes the saved name so the new preset's row is highlighted once
                    // it is listed; the field text is then emptied.
                    draftSource = presetName.trim();
                    presetName = "";
                }).color(0xFF5CCB78).tip(Component.m_237115_("raffmansmap.claims.preset_save_tip")));
            }
        }

        // the bottom action buttons, apply green, abandon red
        int n = selection.size();
        // n is the selection size at build time; apply and unclaim are disabled at zero, and apply
        // is shown selected while there are unsent edits.
        m_142416_(new IconButton(rx, applyY, rw, 20, Icon.CHECK,
                Component.m_237110_("raffmansmap.claims.apply", n),
                        b -> {
            CompoundTag t = selectionTag();
            t.m_128405_("ally", draftAlly);
            t.m_128405_("other", draftOther);
            t.m_128405_("protect", draftProtect);
            RANetwork.action("claim.settings", t);
            // After sending, the drafts no longer count as edits, so the next selection that
            // starts from empty loads that chunk's values.
            draftTouched = false;
        }).color(0xFF5CCB78).selected(draftTouched && n > 0).enabled(n > 0)
                .tip(Component.m_237115_("raffmansmap.claims.apply_tip")));
        m_142416_(new IconButton(rx, top + ph - 26, rw, 18, Icon.MINUS,
                Component.m_237110_("raffmansmap.claims.unclaim_sel", n),
                        b -> {
            // The selection is cleared locally right after sending, without waiting for any reply.
            RANetwork.action("claim.unclaimSel", selectionTag());
            selection.clear();
            m_232761_();
        }).danger().enabled(n > 0));
    }

    /** Whether the player may edit the team's enter message. */
    private boolean canTeamMsg() {
        // Team editing needs a team plus its CLAIM_SETTINGS permission; the server target (2) is
        // gated on bypass elsewhere instead.
        return ClientState.team != null && ClientState.team.can(TeamPerm.CLAIM_SETTINGS);
    }

    private String currentMsg() {
        // Target 1 without a team yields an empty string; any target other than 1 or 2 shows the
        // player's own message.
        return switch (msgTarget) {
            case 1 -> ClientState.team == null ? "" : ClientState.team.enterMsg;
            case 2 -> ClientState.serverEnterMsg;
            default -> ClientState.myEnterMsg;
        };
    }

    /** The enter-message editor: pick Self / Team / Server (admin) and save. */
    private void buildMessageEditor(int rx, int rw, int y) {
        // A remembered target the player has lost rights to falls back to self before any widget
        // is built.
        if (msgTarget == 1 && !canTeamMsg() || msgTarget == 2 && !ClientState.bypass) {
            msgTarget = 0;
        }
        // The target switcher appears only when a target besides self is available; without it,
        // the box moves up to y + 12.
        boolean choice = canTeamMsg() || ClientState.bypass;
        if (choice) {
            String[] keys = {"raffmansmap.claims.msg_target.self",
                "raffmansmap.claims.msg_target.team", "raffmansmap.claims.msg_target.server"};
            m_142416_(new IconButton(rx, y + 12, rw, 16,
                    msgTarget == 2 ? Icon.CROWN : msgTarget == 1 ? Icon.TEAM : Icon.PERSON,
                            Component.m_237110_("raffmansmap.claims.msg_for",
                            Component.m_237115_(keys[msgTarget])),
                            b -> {
                // Cycles to the next allowed target. Self (0) is always allowed, so at most three
                // steps are taken; for example, from 0 with bypass but no team right, 1 is skipped
                // and 2 is chosen, and from 2 the next is 0.
                int next = msgTarget;
                for (int i = 0; i < 3; i++) {
                    next = (next + 1) % 3;
                    if (next == 0 || next == 1 && canTeamMsg()
                        || next == 2 && ClientState.bypass) {
                        break;
                    }
                }
                msgTarget = next;
                // Dropping the draft makes the rebuilt box show the stored message of the new
                // target.
                msgDraft = null;
                m_232761_();
            }));
        }
        int ey = y + (choice ? 31 : 12);
        EditBox box = new EditBox(f_96547_, rx, ey, rw - 22, 18,
                Component.m_237115_("raffmansmap.claims.msg"));
        box.m_94199_(90);
        // Unsaved text survives rebuilds through msgDraft; otherwise the stored message for the
        // target is shown.
        box.m_94144_(msgDraft != null ? msgDraft : currentMsg());
        box.m_257771_(Component.m_237115_("raffmansmap.claims.msg_hint"));
        box.m_94151_(v -> msgDraft = v);
        m_142416_(box);
        m_142416_(new IconButton(rx + rw - 20, ey, 20, 18, Icon.CHECK,
                Component.m_237119_(), b -> {
            CompoundTag t = new CompoundTag();
            // Sends the box's current text with the target as a word; empty text is sent as well.
            t.m_128359_("target", msgTarget == 2 ? "server" : msgTarget == 1 ? "team" : "self");
            t.m_128359_("msg", box.m_94155_());
            RANetwork.action("claim.message", t);
            msgDraft = null; // follow the saved value again
        }).color(0xFF5CCB78).tip(Component.m_237115_("raffmansmap.claims.msg_save_tip")));
    }

    private void setMode(Mode m) {
        mode = m;
        lastMode = m;
        m_232761_();
    }

    private void setTab(Tab t) {
        tab = t;
        lastTab = t;
        m_232761_();
    }

    private void sendArea(String action, int x1, int z1, int x2, int z2) {
        // Requests carry both corners in chunk coordinates, already ordered min to max and clamped
        // by the caller.
        CompoundTag t = new CompoundTag();
        t.m_128359_("dim", dim);
        t.m_128405_("x", x1);
        t.m_128405_("z", z1);
        t.m_128405_("x2", x2);
        t.m_128405_("z2", z2);
        if (serverMode && ClientState.bypass) {
            t.m_128379_("server", true);
        }
        RANetwork.action(action, t);
    }

    /** The chunk under a map-screen point, or null when outside the map. */
    @Nullable
    private ChunkPos chunkAt(double mx, double my) {
        // The bounds are half-open, so the pixel column at mapX + mapS is already outside the map.
        if (mx < mapX || my < mapY || mx >= mapX + mapS || my >= mapY + mapS) {
            return null;
        }
        // Block coordinates are floored and shifted right by 4, which also floors negatives: block
        // -1 falls in chunk -1 and block -17 in chunk -2.
        int bx = Mth.m_14107_(view.worldX(mx));
        int bz = Mth.m_14107_(view.worldZ(mx, my));
        return new ChunkPos(bx >> 4, bz >> 4);
    }

    // ---- rendering -------------------------------------------------------

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // the map, centered on the viewed area
        view.dim = dim;
        view.layer = MapCache.LAYER_SURFACE;
        view.x = mapX;
        view.y = mapY;
        view.w = mapS;
        view.h = mapS;
        // scale makes 208 blocks (13 chunks of 16, i.e. 2*RADIUS+1) fill mapS pixels; with mapS
        // 232, one chunk is about 17.8 px.
        view.scale = mapS / 208f;
        // Centers on the middle of the center chunk: chunk -3 gives block -40.
        view.cx = centerX * 16 + 8;
        view.cz = centerZ * 16 + 8;
        // flat map, no tilted diorama
        view.diorama = false;
        view.grid = true;
        view.fog = true;
        view.claims = true;
        view.entities = true;
        view.avatars = false;
        view.waypoints = true;
        view.minimap = false;
        // prefer the top-down diorama; fall back to the flat map if it's missing or failed
        DioramaLevel topLevel = topBroken ? null : DioramaSession.topFor(dim);
        boolean drawn = false;
        if (topLevel != null) {
            tdv.top = true;
            tdv.dim = dim;
            tdv.layer = Integer.MIN_VALUE;
            tdv.x = mapX;
            tdv.y = mapY;
            tdv.w = mapS;
            tdv.h = mapS;
            // The diorama takes the same zoom and center as the flat view, which keeps the
            // view.px/py overlays below aligned with whichever map is drawn.
            tdv.zoom = view.scale;
            tdv.cu = view.cx;
            tdv.cv = view.cz;
            tdv.grid = true;
            tdv.fog = true;
            tdv.claims = true;
            tdv.entities = true;
            tdv.waypoints = true;
            tdv.logos = false;
            tdv.minimap = false;
            try {
                tdv.render(g, topLevel, -1, -1);
                drawn = true;
            } catch (Throwable t) {
                topBroken = true;
                RaffmansMap.LOG.error("Claim-Karte (Draufsicht) fehlgeschlagen, nutze einfache Karte", t);
                try {
                    g.m_280618_(); // don't leave a scissor open after the failure
                } catch (Throwable ignored) {
                }
            }
        }
        if (!drawn) {
            view.render(g, mouseX, mouseY); // flat map fallback
        }
        // Top and bottom border lines, one pixel outside the map square.
        g.m_280509_(mapX - 1, mapY - 1, mapX + mapS + 1, mapY, 0xFF343C4C);
        g.m_280509_(mapX - 1, mapY + mapS, mapX + mapS + 1, mapY + mapS + 1, 0xFF343C4C);
        // clip anchors, selection and highlights to the map square
        g.m_280588_(mapX, mapY, mapX + mapS, mapY + mapS);

        // forceload anchors on the visible claims
        int cx0 = centerX - RADIUS - 1;
        // Anchors are checked one chunk beyond RADIUS in each direction (15×15 chunks), so claims
        // partly visible at the edges still get one, clipped by the square clip.
        int cx1 = centerX + RADIUS + 1;
        int cz0 = centerZ - RADIUS - 1;
        int cz1 = centerZ + RADIUS + 1;
        for (int x = cx0; x <= cx1; x++) {
            for (int z = cz0; z <= cz1; z++) {
                ClientState.ClaimView c = ClientState.claimAt(dim, ChunkPos.m_45589_(x, z));
                if (c != null && c.forceload) {
                    Icon.ANCHOR.drawCentered(g, view.px(x * 16 + 8), view.py(z * 16 + 8, 0.0), 9, 0xFFFFD54F);
                }
            }
        }

        // selection highlight (select mode)
        for (long k : selection) {
            // Each selected chunk gets a translucent fill plus four 1 px edges drawn inside its
            // own rectangle.
            int x = ChunkPos.m_45592_(k), z = ChunkPos.m_45602_(k);
            float x0 = view.px(x * 16.0), x1 = view.px(x * 16.0 + 16.0);
            float y0 = view.py(z * 16.0, 0.0), y1 = view.py(z * 16.0 + 16.0, 0.0);
            Gfx.fill(g, x0, y0, x1, y1, 0x555B9DFF);
            Gfx.fill(g, x0, y0, x1, y0 + 1, 0xFF5B9DFF);
            Gfx.fill(g, x0, y1 - 1, x1, y1, 0xFF5B9DFF);
            Gfx.fill(g, x0, y0, x0 + 1, y1, 0xFF5B9DFF);
            Gfx.fill(g, x1 - 1, y0, x1, y1, 0xFF5B9DFF);
        }

        // drag preview (the rectangle that will be claimed/unclaimed/selected) — it
        // also drives the live tooltip: the selected rectangle and what it means
        ChunkPos hov = chunkAt(mouseX, mouseY);
        // Reset every frame, so the counts exist only while a drag is over the map; moving off the
        // map or releasing makes them -1 again.
        previewFree = -1;
        previewAdd = -1;
        if (dragStart != null && hov != null) {
            // The right button (1) means remove: unclaim in claim mode, deselect in select mode.
            boolean neg = dragButton == 1;
            int x0 = Math.min(dragStart.f_45578_, hov.f_45578_), x1 = Math.max(dragStart.f_45578_, hov.f_45578_);
            int z0 = Math.min(dragStart.f_45579_, hov.f_45579_), z1 = Math.max(dragStart.f_45579_, hov.f_45579_);
            if (mode == Mode.CLAIM) {
                // a real claim is at most 9×9 — the preview must not promise more
                x1 = Math.min(x1, x0 + 8);
                z1 = Math.min(z1, z0 + 8);
                // what the drag will touch: free chunks that an add claims, own
                // claims that an un-claim frees
                int add = 0;
                int free = 0;
                // Unclaimed chunks count toward add and chunks whose relation is OWN toward free;
                // claims of others count toward neither.
                for (int x = x0; x <= x1; x++) {
                    for (int z = z0; z <= z1; z++) {
                        ClientState.ClaimView c = ClientState.claimAt(dim, ChunkPos.m_45589_(x, z));
                        if (c == null) {
                            add++;
                        } else if (ClientState.relation(c) == ClientState.Relation.OWN) {
                            free++;
                        }
                    }
                }
                // Only the count that matches the button is published; the other stays -1.
                if (neg) previewFree = free; else previewAdd = add;
            }
            int col = mode == Mode.SELECT ? (neg ? 0x50FFFFFF : 0x505B9DFF)
                    : (neg ? 0x60E5534B : 0x605CCB78);
            // With a positive limit and no bypass, for example 45 used of 50, a drag adding 6
            // tints the preview orange; a limit of zero or less skips this check.
            if (mode == Mode.CLAIM && !neg && previewAdd > 0 && ClientState.claimLimit > 0
                    && ClientState.claimsUsed + previewAdd > ClientState.claimLimit
                    && !ClientState.bypass) {
                col = 0x60FFB74D; // warning tint once it would exceed the limit
            }
            highlight(g, x0, z0, x1, z1, col);
        } else if (hov != null) {
            // Without a drag, the hovered chunk gets a faint white highlight.
            highlight(g, hov.f_45578_, hov.f_45579_, hov.f_45578_, hov.f_45579_, 0x40FFFFFF);
        }
        g.m_280618_(); // end the map's square clip before the panel is drawn

        // ---- panel ----
        int rx = mapX + mapS + 10;
        int rw = left + pw - 8 - rx;
        int y = contentTop();
        Icon.CLAIM.draw(g, rx, y, 12, 0xFF90A4AE);
        label(g, Component.m_237110_("raffmansmap.claims.usage", ClientState.claimsUsed, ClientState.claimLimit),
                rx + 16, y + 2, 0xFFE8ECF2);
        Icon.ANCHOR.draw(g, rx + rw - 54, y, 12, 0xFFFFD54F);
        label(g, Component.m_237113_(ClientState.forceUsed + "/" + ClientState.forceLimit), rx + rw - 38, y + 2, 0xFF9AA3B2);
        g.m_280509_(rx, y + 15, rx + rw, y + 19, 0xFF2A303C);
        // frac is the used share of the claim limit, capped at 1 and 0 when the limit is zero or
        // less; for example, 40 of 50 gives 0.8.
        float frac = ClientState.claimLimit <= 0 ? 0
                : Math.min(1f, (float) ClientState.claimsUsed / ClientState.claimLimit);
        // a free-drag marks the part of the budget it would give back
        if (previewFree > 0 && ClientState.claimLimit > 0) {
            // With 40 used, a limit of 50 and 10 to free: green reaches 0.6 of rw, and the segment
            // from 0.6 to 0.8 is tinted red as the part given back.
            float after = Math.max(0, (float) (ClientState.claimsUsed - previewFree) / ClientState.claimLimit);
            g.m_280509_(rx, y + 15, rx + (int) (rw * Math.min(1f, after)), y + 19, 0xFF5CCB78);
            g.m_280509_(rx + (int) (rw * Math.min(1f, after)), y + 15, rx + (int) (rw * frac), y + 19, 0x80E5534B);
        } else {
            // Without a pending free, a full or overfull budget draws the bar red.
            g.m_280509_(rx, y + 15, rx + (int) (rw * frac), y + 19, frac >= 1f ? 0xFFE5534B : 0xFF5CCB78);
        }
        // ... and a claim-drag shows the budget filling up further
        if (previewAdd > 0 && ClientState.claimLimit > 0) {
            // Extends from the current fill to the projected fill, capped at full width; for
            // example, 40 used plus 15 added of 50 fills to the end and turns red, because 55
            // exceeds 50 without bypass.
            float after = Math.min(1f, (float) (ClientState.claimsUsed + previewAdd) / ClientState.claimLimit);
            boolean over = ClientState.claimsUsed + previewAdd > ClientState.claimLimit && !ClientState.bypass;
            g.m_280509_(rx + (int) (rw * frac), y + 15, rx + (int) (rw * after), y + 19,
                over ? 0xC0E5534B : 0xC0A5E8B8);
        }
        label(g, Component.m_237110_(ClientState.team != null ? "raffmansmap.claims.per_player_team" : "raffmansmap.claims.per_player",
                ClientState.claimLimit), rx, y + 23, 0xFF9AA3B2);

        if (mode == Mode.CLAIM) {
            // cy equals the y that build() uses for claim-mode widgets, so these labels line up
            // with the toggle and editor.
            int cy = contentTop() + 34;
            label(g, Component.m_237115_("raffmansmap.claims.help1"), rx, cy, 0xFF9AA3B2);
            label(g, Component.m_237115_("raffmansmap.claims.help2"), rx, cy + 12, 0xFF9AA3B2);
            label(g, Component.m_237115_("raffmansmap.claims.help_select"), rx, cy + 24, 0xFF9AA3B2);
            label(g, Component.m_237115_("raffmansmap.claims.help_pan"), rx, cy + 36, 0xFF9AA3B2);
            Component def = ClientState.defaultPreset.isEmpty()
                    ? Component.m_237115_("raffmansmap.claims.preset_builtin")
                    : Component.m_237113_(ClientState.defaultPreset);
            Icon.STAR.draw(g, rx, cy + 80, 11, 0xFFFFD54F);
            label(g, Component.m_237110_("raffmansmap.claims.default_is", def), rx + 14, cy + 82, 0xFFE8ECF2);
            Icon.CHAT.draw(g, rx, cy + 97, 11, 0xFF5B9DFF);
            label(g, Component.m_237115_("raffmansmap.claims.msg"), rx + 14, cy + 99, 0xFFE8ECF2);
            // the help text sits lower when the message target selector is shown
            int hy = cy + 98 + (!canTeamMsg() && !ClientState.bypass ? 33 : 52);
            // hy follows the editor layout: without the switcher the box ends at cy+98+30 and the
            // help text sits 3 px below at +33; with it the box ends at +49 and the help sits at
            // +52. The text is drawn at 0.8 scale inside a pushed pose that is popped right after.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(rx, hy, 0.0F);
            g.m_280168_().m_85841_(0.8f, 0.8f, 1f);
            label(g, Component.m_237115_("raffmansmap.claims.msg_help"), 0, 0, 0xFF9AA3B2);
            g.m_280168_().m_85849_();
        } else {
            int y2 = contentTop() + 34;
            // ty is 42 px below the select panel's top, matching build()'s 20 px of select buttons
            // plus 22 px of tabs, so the headers sit above the toggle columns.
            int ty = y2 + 42;
            if (tab == Tab.RIGHTS) {
                label(g, Component.m_237115_("raffmansmap.claims.allies"), rx + rw - 88, ty, 0xFF4FC3F7);
                label(g, Component.m_237115_("raffmansmap.claims.others"), rx + rw - 42, ty, 0xFFFFB74D);
                int ry = ty + 12;
                for (ClaimFlag f : ClaimFlag.values()) {
                    Icon.of(f).draw(g, rx, ry + 1, 12, 0xFFFFFFFF);
                    label(g, Component.m_237115_(f.langKey()), rx + 16, ry + 4, 0xFFE8ECF2);
                    ry += 16;
                }
            } else if (tab == Tab.PRESETS && ClientState.presets.isEmpty()) {
                label(g, Component.m_237115_("raffmansmap.claims.no_presets"), rx, ty + 2, 0xFF9AA3B2);
                label(g, Component.m_237115_("raffmansmap.claims.no_presets2"), rx, ty + 14, 0xFF9AA3B2);
            }
            // The hint sits 60 px above the panel bottom, just above the apply row at ph-48.
            if (selection.isEmpty()) {
                label(g, Component.m_237115_("raffmansmap.claims.nothing_selected"), rx,
                        top + ph - 60, 0xFFF2B33D);
            } else if (!draftSource.isEmpty()) {
                label(g, Component.m_237110_("raffmansmap.claims.from_preset", draftSource), rx,
                        top + ph - 60, 0xFFFFD54F);
            }
        }

        // what is under the cursor
        if (hov != null && dragStart == null) {
            // Hover info is built only without a drag: the chunk, the claim label in the claim's
            // color with alpha dropped, forceload and team relation, and an explorer other than
            // the player.
            ClientState.ClaimView hc = ClientState.claimAt(dim, hov.m_45588_());
            String explorer = ClientState.explorerOf(dim, hov.m_45588_());
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237110_("raffmansmap.claims.chunk", hov.f_45578_, hov.f_45579_));
            if (hc != null) {
                tip.add(Component.m_237113_(hc.label()).m_130938_(s -> s.m_178520_(hc.color & 0xFFFFFF)));
                if (hc.forceload) {
                    tip.add(Component.m_237115_("raffmansmap.claims.forceloaded").m_130938_(s -> s.m_178520_(0xFFD54F)));
                }
                if (ClientState.relation(hc) == ClientState.Relation.TEAM) {
                    tip.add(Component.m_237115_("raffmansmap.rel.team").m_130938_(s -> s.m_178520_(0x5CCB78)));
                }
            }
            if (explorer != null && !explorer.equals(ClientState.myName())) {
                tip.add(Component.m_237110_("raffmansmap.map.explored_by", explorer));
            }
            pendingTip = tip;
        } else if (previewAdd >= 0 || previewFree >= 0) {
            // mid-drag the tooltip explains the preview instead: usage before → after
            List<Component> tip = new ArrayList<>();
            // A claim-mode drag over the map always sets one of the counts, so this branch
            // explains the drag even when that count is 0.
            if (previewAdd >= 0) {
                // For example, 48 used plus 5 to add gives 53 of 50: the after line turns red and
                // an extra line reports 3 over. Without a positive limit, only the count line is
                // shown.
                int after = ClientState.claimsUsed + previewAdd;
                boolean over = ClientState.claimLimit > 0 && after > ClientState.claimLimit
                        && !ClientState.bypass;
                tip.add(Component.m_237110_("raffmansmap.claims.preview_claim", previewAdd)
                        .m_130938_(s -> s.m_178520_(0x5CCB78)));
                if (ClientState.claimLimit > 0) {
                    tip.add(Component.m_237110_("raffmansmap.claims.preview_after",
                            after, ClientState.claimLimit)
                            .m_130938_(s -> s.m_178520_(over ? 0xE5534B : 0xB0B8C4)));
                }
                if (over) {
                    tip.add(Component.m_237110_("raffmansmap.claims.preview_over",
                            after - ClientState.claimLimit).m_130938_(s -> s.m_178520_(0xE5534B)));
                }
            } else {
                tip.add(Component.m_237110_("raffmansmap.claims.preview_free", previewFree)
                        .m_130938_(s -> s.m_178520_(0xE5534B)));
                if (ClientState.claimLimit > 0) {
                    // The projected usage never goes below zero.
                    tip.add(Component.m_237110_("raffmansmap.claims.preview_after",
                            Math.max(0, ClientState.claimsUsed - previewFree),
                            ClientState.claimLimit).m_130938_(s -> s.m_178520_(0xB0B8C4)));
                }
            }
            pendingTip = tip;
        } else {
            // Reached off the map with no claim-mode preview, including select-mode drags, so
            // renderOverlay draws nothing.
            pendingTip = null;
        }
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the tooltip stored by renderContent at the cursor; it is null whenever there is
        // nothing to show.
        if (pendingTip != null) {
            g.m_280666_(f_96547_, pendingTip, mouseX, mouseY);
        }
    }

    private void highlight(GuiGraphics g, int cx0, int cz0, int cx1, int cz1, int argb) {
        // Covers chunks cx0..cx1 and cz0..cz1 inclusive, so the far edge is the next chunk's start
        // at (cx1 + 1) * 16 blocks.
        float x0 = view.px(cx0 * 16.0), x1 = view.px(cx1 * 16.0 + 16.0);
        float y0 = view.py(cz0 * 16.0, 0.0), y1 = view.py(cz1 * 16.0 + 16.0, 0.0);
        Gfx.fill(g, x0, y0, x1, y1, argb);
    }

    // ---- input -----------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the press first; only an unconsumed left or right press on the map starts a
        // drag, and other buttons or presses off the map return false.
        if (super.m_6375_(mx, my, button)) {
            return true;
        }
        ChunkPos c = chunkAt(mx, my);
        if (c != null && (button == 0 || button == 1)) {
            dragStart = c;
            dragButton = button;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Only the release of the button that started the drag ends it; other releases go to the
        // default handling.
        if (dragStart != null && button == dragButton) {
            ChunkPos end = chunkAt(mx, my);
            // Releasing off the map acts on the start chunk alone.
            if (end == null) {
                end = dragStart;
            }
            int x0 = Math.min(dragStart.f_45578_, end.f_45578_), x1 = Math.max(dragStart.f_45578_, end.f_45578_);
            int z0 = Math.min(dragStart.f_45579_, end.f_45579_), z1 = Math.max(dragStart.f_45579_, end.f_45579_);
            // single is computed before the claim-mode clamp, which can only shrink the rectangle.
            boolean single = x0 == x1 && z0 == z1;
            boolean leftButton = button == 0;

            if (mode == Mode.CLAIM) {
                // a claim is at most 9×9 — anything bigger is cut down in the request
                x1 = Math.min(x1, x0 + 8);
                z1 = Math.min(z1, z0 + 8);
                sendArea(leftButton ? "claim.claim" : "claim.unclaim", x0, z0, x1, z1);
            } else {
                // select mode: click toggles, drag adds/removes the rectangle
                long k0 = ChunkPos.m_45589_(x0, z0);
                // A plain left click on an already selected chunk deselects it. Every other case
                // adds (left) or removes (right) each chunk of the rectangle, and select() skips
                // chunks that are not manageable.
                if (single && leftButton && selection.contains(k0)) {
                    selection.remove(k0);
                } else {
                    for (int x = x0; x <= x1; x++) {
                        for (int z = z0; z <= z1; z++) {
                            select(ChunkPos.m_45589_(x, z), leftButton);
                        }
                    }
                }
                m_232761_();
            }
            // Clearing both ends the drag, so the next frame shows hover info again instead of a
            // preview.
            dragStart = null;
            dragButton = -1;
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While an EditBox passes the m_93696_ check, keys go to the default handling, so W, A, S
        // or D typed into a field do not pan the map.
        if (m_7222_() instanceof EditBox eb && eb.m_93696_()) {
            return super.m_7933_(key, scan, mods);
        }
        int dx = 0, dz = 0;
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A) dx = -1;
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D) dx = 1;
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_W) dz = -1;
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_S) dz = 1;
        if (dx == 0 && dz == 0) {
            return super.m_7933_(key, scan, mods);
        }
        // Any other key without a direction falls through above; the center itself has no bounds
        // and can pan indefinitely.
        int step = (mods & GLFW.GLFW_MOD_SHIFT) != 0 ? 5 : 1; // shift moves 5 chunks
        centerX += dx * step;
        centerZ += dz * step;
        return true;
    }

    @Override
    public void refresh() {
        // drop selected chunks that can no longer be managed
        var it = selection.iterator();
        while (it.hasNext()) {
            if (!selectable(it.nextLong())) {
                it.remove();
            }
        }
        m_232761_();
    }
}
