// Stand-in for Minecraft's Options: the game options the mod reads, at their default values.
package net.minecraft.client;

public class Options {
    /** HUD hidden (F1). */
    public boolean f_92062_;
    /** Debug screen shown (F3). */
    public boolean f_92063_;
    private final int renderDistance = 12;
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>(2);

    public int m_193772_() { return renderDistance; }

    /** 0 means automatic. */
    public OptionInstance<Integer> m_231928_() { return guiScale; }

    public OptionInstance<Integer> m_232121_() { return biomeBlendRadius; }
}
