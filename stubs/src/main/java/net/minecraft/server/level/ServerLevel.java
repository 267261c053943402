// Stand-in for Minecraft's ServerLevel: a server dimension with saved data and forced chunks.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage;
    private final LongOpenHashSet forced = new LongOpenHashSet();
    /** Host hook: hears every block change of this level, e.g. to mirror it to the client level. */
    public BiConsumer<BlockPos, BlockState> onBlockChanged;

    /** Saved data goes to the dimension's folder under the server's world folder, in data/. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        dataStorage = new DimensionDataStorage(DimensionType.m_196975_(dimension,
                server.m_129843_(LevelResource.f_78182_)).resolve("data").toFile());
    }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** Forces a chunk loaded, or releases it; true if that changed anything. */
    public boolean m_8602_(int x, int z, boolean on) {
        if (on) m_7726_().m_7587_(x, z, ChunkStatus.f_62326_, true);
        return on ? forced.add(ChunkPos.m_45589_(x, z)) : forced.remove(ChunkPos.m_45589_(x, z));
    }

    /** As the game's setBlock: with flag 1 (update neighbours) the change posts a NeighborNotifyEvent. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!super.m_7731_(pos, state, flags)) return false;
        if ((flags & 1) != 0) MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, state));
        return true;
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState state) {
        if (onBlockChanged != null) onBlockChanged.accept(pos, state);
    }
}
