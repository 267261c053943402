/*
 * Lets the user pick one of 16 fixed colors laid out as 8 columns by 2 rows of 14 px cells with 3
 * px gaps. Rendering reads the current color from the getter and outlines the matching cell and
 * the hovered one. A click turns the position into a cell index and passes that color to the
 * setter.
 */
package com.evsania.detailedmap.client.gui;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Палитра из 16 цветов в две строки; клик по ячейке выбирает цвет. */
public class ColorPalette extends AbstractWidget {
    public static final int[] COLORS = {
            0xFFE53935, 0xFFFF7043, 0xFFFFA726, 0xFFFFD54F, 0xFFC0CA33, 0xFF66BB6A, 0xFF26A69A, 0xFF26C6DA,
            0xFF42A5F5, 0xFF5C6BC0, 0xFF7E57C2, 0xFFAB47BC, 0xFFEC407A, 0xFF8D6E63, 0xFFE0E0E0, 0xFF607D8B
    };
    private static final int CELL = 14, GAP = 3;

    private final IntSupplier getter;
    private final IntConsumer setter;

    public ColorPalette(int x, int y, IntSupplier getter, IntConsumer setter) {
        // The gap is not counted after the last cell: 8*17-3 = 133 wide, 2*17-3 = 31 high.
        super(x, y, 8 * (CELL + GAP) - GAP, 2 * (CELL + GAP) - GAP, Component.m_237119_());
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Alpha is forced on so a value stored without alpha still matches its cell.
        int cur = getter.getAsInt() | 0xFF000000;
        for (int i = 0; i < COLORS.length; i++) {
            int cx = m_252754_() + (i % 8) * (CELL + GAP);
            int cy = m_252907_() + (i / 8) * (CELL + GAP);
            boolean sel = COLORS[i] == cur;
            boolean hov = mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL;
            if (sel || hov)
                g.m_280509_(cx - 2, cy - 2, cx + CELL + 2, cy + CELL + 2, sel ? 0xFFFFFFFF : 0x80FFFFFF);
            g.m_280509_(cx, cy, cx + CELL, cy + CELL, COLORS[i]);
        }
    }

    @Override
    public void m_5716_(double mx, double my) {
        // Index is column + 8 * row, and a gap belongs to the cell before it; e.g. offsets (40,
        // 20) give column 2, row 1, index 10.
        int i = (int) ((mx - m_252754_()) / (CELL + GAP)) + 8 * (int) ((my - m_252907_()) / (CELL + GAP));
        if (i >= 0 && i < COLORS.length) setter.accept(COLORS[i]);
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
    }
}
