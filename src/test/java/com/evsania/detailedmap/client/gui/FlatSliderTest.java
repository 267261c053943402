/*
 * Opens the hub, then Settings, in a GameHost on a temporary directory and drives the Quality and
 * Mob icon size sliders with drag and click commands. It then checks the config values and the
 * labels the sliders show. widget finds a slider by the start of its label, and click and drag
 * turn that widget into GameHost command strings.
 */
package com.evsania.detailedmap.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsania.detailedmap.GameHost;
import com.evsania.detailedmap.RAConfig;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings sliders set their config values by click and drag, within their range. */
class FlatSliderTest {
    /**
     * GameHost is given this per-test directory, so each run starts from its own files.
     */
    @TempDir Path dir;

    /**
     * Matches on the start of the label because the label also carries the current value, as in
     * "Quality: Low"; orElseThrow fails the test when no widget matches.
     */
    private static AbstractWidget widget(String label) {
        return (AbstractWidget) Minecraft.m_91087_().f_91080_.m_6702_().stream()
                .filter(w -> w instanceof AbstractWidget a && a.m_6035_().getString().startsWith(label))
                .findFirst().orElseThrow();
    }

    private static String click(AbstractWidget w) {
        return "click " + (w.m_252754_() + w.m_5711_() / 2) + " " + (w.m_252907_() + w.m_93694_() / 2);
    }

    /**
     * Holds y on the widget's middle row, so the drag only moves along the track.
     */
    private static String drag(AbstractWidget w, int fromX, int toX) {
        int y = w.m_252907_() + w.m_93694_() / 2;
        return "drag " + fromX + " " + y + " " + toX + " " + y;
    }

    @Test
    void dragsSetConfigValuesAndStayInRange() {
        try (GameHost h = new GameHost(dir)) {
            h.run("key key.raffmansmap.hub");
            h.run(click(widget("Settings")));
            AbstractWidget quality = widget("Quality");
            // Drags from 8 px short of the right end to 10 px inside the left edge, which puts
            // Quality on its lowest step, 0, shown as Low.
            h.run(drag(quality, quality.m_252754_() + quality.m_5711_() - 8, quality.m_252754_() + 10));
            assertEquals(0, RAConfig.CLIENT.mapQuality.get());
            assertEquals("Quality: Low", quality.m_6035_().getString());

            AbstractWidget mobs = widget("Mob icon size");
            // The drag ends 300 px past the right edge, yet the value stays at the top of its
            // range, 2.5, shown as 250 %; the extra "screen" command adds the screen dump to the
            // returned text.
            String out = h.run(drag(mobs, mobs.m_252754_() + 40, mobs.m_252754_() + mobs.m_5711_() + 300), "screen");
            assertEquals(2.5, RAConfig.CLIENT.mapEntityScale.get());
            assertTrue(out.contains("Mob icon size: 250%"), out);
            // Half way along the track snaps to a 5 % step.
            h.run(click(mobs));
            double v = RAConfig.CLIENT.mapEntityScale.get();
            // A 5 % step means the percentage is a multiple of 5; for example 1.45 gives 145 and
            // 145 % 5 = 0.
            assertEquals(0, Math.round(v * 100) % 5);
            assertTrue(v > 1.3 && v < 1.6, "" + v);
        }
    }
}
