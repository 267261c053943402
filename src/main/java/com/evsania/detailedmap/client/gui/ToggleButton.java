/*
 * An IconButton that draws an on/off switch at its right end. The state is read from the getter on
 * every draw, and a click passes the inverted value to the setter, so the button keeps no copy of
 * the state.
 */
package com.evsania.detailedmap.client.gui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Icon button that shows a switch; clicking flips it and notifies. */
public class ToggleButton extends IconButton {

    private final BooleanSupplier getter;

    public ToggleButton(int x, int y, int w, int h, Icon icon, Component label, BooleanSupplier getter, Consumer<Boolean> setter) {
        // The getter is read at click time, so a change made elsewhere is flipped correctly.
        super(x, y, w, h, icon, label, b -> setter.accept(!getter.getAsBoolean()));
        this.getter = getter;
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_87963_(g, mouseX, mouseY, partialTick);
        boolean on = getter.getAsBoolean();
        int pw = 18;
        int ph = 9;
        int px = m_252754_() + f_93618_ - pw - 5;
        int py = m_252907_() + (f_93619_ - ph) / 2;
        g.m_280509_(px, py, px + pw, py + ph, on ? 0xFF2F7D4A : 0xFF3A404C);
        // The knob is a ph-sized square at the track's left when off and its right when on, inset
        // 1 px, giving 7x7 with ph 9.
        int kx = on ? px + pw - ph : px;
        g.m_280509_(kx + 1, py + 1, kx + ph - 1, py + ph - 1, on ? 0xFFDFF7E6 : 0xFFB0B6C2);
    }
}
