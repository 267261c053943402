// Stand-in for Minecraft's Options: the game options the mod reads, at their defaults except the GUI scale from options.txt.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Options {
    /** HUD hidden (F1). */
    public boolean f_92062_;
    /** Debug screen shown (F3). */
    public boolean f_92063_;
    private final int renderDistance = 12;
    private final OptionInstance<Integer> guiScale;
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>(2);

    /** Reads the GUI scale ("guiScale:N" in options.txt, as the game writes it); 0 (auto) without one. */
    public Options(File file) {
        int scale = 0;
        try {
            for (String line : Files.readAllLines(file.toPath()))
                if (line.startsWith("guiScale:")) scale = Integer.parseInt(line.substring(9).trim());
        } catch (IOException | NumberFormatException ignored) {
            // no options file yet: defaults
        }
        guiScale = new OptionInstance<>(scale);
    }

    public int m_193772_() { return renderDistance; }

    /** 0 means automatic. */
    public OptionInstance<Integer> m_231928_() { return guiScale; }

    public OptionInstance<Integer> m_232121_() { return biomeBlendRadius; }
}
