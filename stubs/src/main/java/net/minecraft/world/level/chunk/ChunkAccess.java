// Stand-in for Minecraft's ChunkAccess: a chunk as events hand it out.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {
    public abstract ChunkPos m_7697_();
}
