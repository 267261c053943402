/*
 * Draws a flat button whose look depends on three flags: enabled, selected and danger. The setters
 * return this, so they can be chained after the constructor. The render override fills the
 * background, draws a 1 px border as four thin rectangles, then picks a layout. With no icon it
 * centres the text; with an empty label it centres the icon; otherwise the icon sits at the left
 * with the label beside it, cut with ".." when too wide.
 */
package com.evsania.detailedmap.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * A flat dark-themed button with an optional icon and a label, replacing the vanilla
 * 3-D button. In icon-only mode (empty label) it draws the icon centred; with a label it
 * draws icon + text left-aligned; with no icon it degrades to centred text.
 */
public class IconButton extends Button {
    /**
     * May be null; render then shows only the label, centred.
     */
    protected Icon icon;
    /**
     * Tint passed to Icon.draw while enabled; white leaves the glyph's texture colours unchanged.
     */
    protected int iconColor = 0xFFFFFFFF;
    protected boolean selected;
    /**
     * Switches hover to a red background, border and text instead of the normal hover colours.
     */
    protected boolean danger;

    public IconButton(int x, int y, int w, int h, Icon icon, Component label, OnPress onPress) {
        super(x, y, w, h, label, onPress, f_252438_);
        this.icon = icon;
    }

    public IconButton tip(Component c) { m_257544_(Tooltip.m_257550_(c)); return this; }
    public IconButton color(int argb) { this.iconColor = argb; return this; }
    public IconButton selected(boolean s) { this.selected = s; return this; }
    public IconButton danger() { this.danger = true; return this; }
    /**
     * Sets the same flag render reads: while false, hover is ignored and background, icon and text
     * are drawn in greys.
     */
    public IconButton enabled(boolean e) { this.f_93623_ = e; return this; }
    public void setIcon(Icon icon) { this.icon = icon; }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hover counts only while active, so a disabled button never lights up.
        boolean hov = m_198029_() && f_93623_;
        int bg;
        // The order sets priority: disabled beats selected, which beats hover.
        if (!f_93623_) bg = 0xC0181C24;
        else if (selected) bg = 0xFF27416B;
        else if (hov) bg = danger ? 0xFF4A2326 : 0xFF2E3646;
        else bg = 0xFF222833;
        int x = m_252754_(), y = m_252907_();
        g.m_280509_(x, y, x + f_93618_, y + f_93619_, bg);
        // 1px border
        int border = selected ? 0xFF5B9DFF : hov ? (danger ? 0xFFE5534B : 0xFF4A5468) : 0xFF343C4C;
        g.m_280509_(x, y, x + f_93618_, y + 1, border);
        g.m_280509_(x, y + f_93619_ - 1, x + f_93618_, y + f_93619_, border);
        g.m_280509_(x, y, x + 1, y + f_93619_, border);
        g.m_280509_(x + f_93618_ - 1, y, x + f_93618_, y + f_93619_, border);

        Font font = Minecraft.m_91087_().f_91062_;
        String text = m_6035_().getString();
        // Leaves 2 px above and below the icon on short buttons: height 18 gives 14, and any
        // height of 20 or more gives the full 16.
        int iconSize = Math.min(16, f_93619_ - 4);
        if (iconSize >= 14 && f_93619_ >= 30) iconSize = 16;
        int textColor = f_93623_ ? (danger && hov ? 0xFFFFB4B0 : 0xFFE8ECF2) : 0xFF6B7385;
        int ic = f_93623_ ? iconColor : 0xFF5A6070;

        if (icon == null) {
            int tw = font.m_92895_(text);
            g.m_280056_(font, text, x + (f_93618_ - tw) / 2, y + (f_93619_ - 8) / 2, textColor, false);
            return;
        }
        if (text.isEmpty()) {
            // icon-only: centred.
            icon.draw(g, x + (f_93618_ - iconSize) / 2, y + (f_93619_ - iconSize) / 2, iconSize, ic);
            return;
        }
        int pad = 5;
        icon.draw(g, x + pad, y + (f_93619_ - iconSize) / 2, iconSize, ic);
        int tx = x + pad + iconSize + 5;
        // Width left for text after the left pad, the icon, a 5 px gap and a 4 px right margin;
        // e.g. width 150 with a 16 px icon leaves 150 - 26 - 4 = 120.
        int maxW = f_93618_ - (tx - x) - 4;
        // Trims the label so that the cut text plus ".." still fits within maxW.
        if (font.m_92895_(text) > maxW) text = font.m_92834_(text, maxW - font.m_92895_("..")) + "..";
        g.m_280056_(font, text, tx, y + (f_93619_ - 8) / 2 + 1, textColor, false);
    }
}
