/*
 * Main menu with six navigation tiles in three rows of two. Each tile opens another screen and
 * passes this one as its parent. The team and claims tiles are enabled only when
 * ClientState.serverHasMod is set. Above the tiles, renderContent draws a status header that shows
 * only a warning when the server lacks the mod. Otherwise the header shows the team (logo or
 * colour square, name and rank icon) or a solo label, then the claim usage, and a mail icon when
 * invites are pending.
 */
package com.evsania.detailedmap.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evsania.detailedmap.client.ClientState;
import com.evsania.detailedmap.client.TeamArtTextures;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Main menu hub: team header + invite indicator at top, a grid of navigation tiles below.
 * Team and claim tiles are only enabled when the server has the mod.
 */
public class HubScreen extends BaseScreen {

    public HubScreen() {
        super(null, Icon.LAYERS, Component.m_237115_("raffmansmap.hub.title"), 300, 214);
    }

    @Override
    protected void build() {
        // Two tiles per row with an 8px gap; with pw 300, (300 - 16 - 8) / 2 gives 138px per tile.
        int gap = 8, tw = (pw - 16 - gap) / 2, th = 34;
        int x0 = left + 8, x1 = x0 + tw + gap;
        int y = contentTop() + 34; // leave room for the team header

        // Row 1
        m_142416_(new IconButton(x0, y, tw, th, Icon.MAP,
                Component.m_237115_("raffmansmap.hub.map"),
                b -> f_96541_.m_91152_(new MapScreen(this))));
        m_142416_(new IconButton(x1, y, tw, th, Icon.MINIMAP,
                Component.m_237115_("raffmansmap.hub.minimap_settings"),
                b -> f_96541_.m_91152_(new SettingsScreen(this, SettingsScreen.Tab.MINIMAP))));
        // Each row advances by the tile height plus the gap, 42px.
        y += th + gap;
        // Row 2
        m_142416_(new IconButton(x0, y, tw, th, Icon.TEAM,
                Component.m_237115_("raffmansmap.hub.team"),
                b -> f_96541_.m_91152_(new TeamScreen(this)))
                .enabled(ClientState.serverHasMod));
        m_142416_(new IconButton(x1, y, tw, th, Icon.CLAIM,
                Component.m_237115_("raffmansmap.hub.claims_btn"),
                b -> f_96541_.m_91152_(new ClaimsScreen(this)))
                .enabled(ClientState.serverHasMod));
        y += th + gap;
        // Row 3
        m_142416_(new IconButton(x0, y, tw, th, Icon.WAYPOINT,
                Component.m_237115_("raffmansmap.hub.waypoints"),
                b -> f_96541_.m_91152_(new WaypointsScreen(this))));
        m_142416_(new IconButton(x1, y, tw, th, Icon.SETTINGS,
                Component.m_237115_("raffmansmap.hub.settings"),
                b -> f_96541_.m_91152_(new SettingsScreen(this, SettingsScreen.Tab.MAP))));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int y = contentTop(), x = left + 10;
        ClientState.TeamView t = ClientState.team;
        // Without the mod, the header stops after the warning, so no team, claim or invite info is
        // drawn.
        if (!ClientState.serverHasMod) {
            label(g, Component.m_237115_("raffmansmap.hub.no_server"), x, y + 4, 0xFFF2B33D);
            return;
        }
        if (t != null) {
            ResourceLocation logo = TeamArtTextures.logo(t.id);
            // Falls back to a 10x10 swatch of the team colour, forced opaque, when no logo texture
            // is available.
            if (logo != null) {
                RenderSystem.enableBlend();
                // The 16x16 logo texture is drawn scaled into a 14x14 square, offset slightly up
                // and left so it lines up with the swatch's place.
                g.m_280411_(logo, x - 2, y - 1, 14, 14, 0, 0, 16, 16, 16, 16);
            } else {
                g.m_280509_(x, y + 2, x + 10, y + 12, t.color | 0xFF000000);
            }
            label(g, Component.m_237113_(t.name), x + 15, y + 3, 0xFFE8ECF2);
            // The rank icon goes 6px after the measured name width, so it follows the name
            // whatever its length.
            Icon.of(t.myRank).draw(g, x + 15 + f_96547_.m_92895_(t.name) + 6, y + 1, 12, 0xFFFFD54F);
        } else {
            label(g, Component.m_237115_("raffmansmap.hub.solo"), x, y + 3, 0xFF9AA3B2);
        }
        Icon.CLAIM.draw(g, x, y + 15, 11, 0xFF90A4AE);
        // Shows claims used against the limit, for teams and solo players alike.
        label(g, Component.m_237110_("raffmansmap.hub.claims", ClientState.claimsUsed, ClientState.claimLimit),
                x + 15, y + 17, 0xFF9AA3B2);
        // The mail icon appears whenever at least one invite is pending, at the header's right
        // edge.
        if (!ClientState.invites.isEmpty()) {
            Icon.MAIL.draw(g, left + pw - 26, y + 2, 14, 0xFFF2B33D);
        }
    }
}
