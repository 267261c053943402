// Stand-in for Minecraft's Fluid: a fluid kind (water, lava, their flowing forms, empty).
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    final Set<TagKey<Fluid>> tags;
    private final Fluid source;
    private final FluidState state;

    /** source: the still form of a flowing fluid, or null for a still one. */
    Fluid(Set<TagKey<Fluid>> tags, Fluid source) {
        this.tags = tags;
        this.source = source == null ? this : source;
        this.state = new FluidState(this, source == null);
    }

    /** Same kind: water and flowing water are the same fluid. */
    public boolean m_6212_(Fluid other) { return other.source == source; }

    public FluidState m_76145_() { return state; }
}
