// Stand-in for Minecraft's LayerLightEventListener: one light channel of a level.
package net.minecraft.world.level.lighting;

import javax.annotation.Nullable;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** The light of one section, or null where there is none. */
    @Nullable
    DataLayer m_8079_(SectionPos pos);
}
