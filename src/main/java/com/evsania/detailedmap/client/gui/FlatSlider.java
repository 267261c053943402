package com.evsania.detailedmap.client.gui;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A flat dark-themed slider with an optional icon: the label above a thin track with a knob.
 * A click or drag along the width picks the value, snapped to {@code step} within
 * {@code [min, max]}; the label is rebuilt from the value on every change.
 */
public class FlatSlider extends AbstractWidget {
    private final Icon icon;
    private final double min, max, step;
    private final DoubleFunction<Component> label;
    private final DoubleConsumer onChange;
    private DoubleFunction<Component> tip;
    private double value;

    public FlatSlider(int x, int y, int w, int h, @Nullable Icon icon, double min, double max, double step,
                      double value, DoubleFunction<Component> label, DoubleConsumer onChange) {
        super(x, y, w, h, label.apply(value));
        this.icon = icon;
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.onChange = onChange;
        this.value = value;
    }

    /** Tooltip built from the value, kept current as it changes; returns this for chaining. */
    public FlatSlider tip(DoubleFunction<Component> tip) {
        this.tip = tip;
        m_257544_(Tooltip.m_257550_(tip.apply(value)));
        return this;
    }

    /** Left and right end of the track, inset so the knob stays inside the bounds. */
    private int trackX0() { return m_252754_() + 6; }
    private int trackX1() { return m_252754_() + f_93618_ - 6; }

    private void pick(double mouseX) {
        double t = (mouseX - trackX0()) / Math.max(1, trackX1() - trackX0());
        double raw = min + Math.max(0, Math.min(1, t)) * (max - min);
        // Snapped relative to min, then clamped, so rounding never leaves the range.
        double v = Math.max(min, Math.min(max, min + Math.round((raw - min) / step) * step));
        if (v == value) return;
        value = v;
        m_93666_(label.apply(v));
        if (tip != null) m_257544_(Tooltip.m_257550_(tip.apply(v)));
        onChange.accept(v);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        pick(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        pick(mouseX);
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        boolean hov = m_198029_() && f_93623_;
        g.m_280509_(x, y, x + f_93618_, y + f_93619_, hov ? 0xFF2E3646 : 0xFF222833);
        Font font = Minecraft.m_91087_().f_91062_;
        int tx = x + 5;
        if (icon != null) {
            icon.draw(g, tx, y + 3, 10, 0xFFFFFFFF);
            tx += 14;
        }
        g.m_280056_(font, m_6035_().getString(), tx, y + 4, f_93623_ ? 0xFFE8ECF2 : 0xFF6B7385, false);
        // Track along the bottom, filled up to the knob.
        int x0 = trackX0(), x1 = trackX1(), ty = y + f_93619_ - 6;
        double t = max > min ? (value - min) / (max - min) : 0;
        int kx = x0 + (int) Math.round(t * (x1 - x0));
        g.m_280509_(x0, ty, x1, ty + 2, 0xFF3A404C);
        g.m_280509_(x0, ty, kx, ty + 2, 0xFF5B9DFF);
        g.m_280509_(kx - 2, ty - 3, kx + 2, ty + 5, 0xFFDFE6F2);
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
    }
}
