// Stand-in for Minecraft's PistonStructureResolver: which blocks a piston moves or breaks.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;

    private final Level level;
    private final BlockPos start;
    private final Direction move;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    /** Extending pushes the line in front of the piston; retracting pulls the block two ahead. */
    public PistonStructureResolver(Level level, BlockPos piston, Direction facing, boolean extending) {
        this.level = level;
        this.extending = extending;
        this.move = extending ? facing : facing.m_122424_();
        this.start = extending ? piston.m_121945_(facing) : piston.m_121945_(facing).m_121945_(facing);
    }

    /** Works out the lists; false when the move is blocked (a fixed block, or more than 12 blocks). */
    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        BlockPos p = start;
        for (int n = 0; ; n++) {
            BlockState s = level.m_8055_(p);
            if (s.m_60795_()) return true;
            if (!s.m_280555_()) {
                // Loose blocks (plants, fire, liquids) break when pushed and stay when pulled.
                if (extending) toDestroy.add(p);
                return true;
            }
            if (s.m_60734_().fixed || n == MAX_PUSH) return false;
            toPush.add(p);
            if (!extending) return true;
            p = p.m_121945_(move);
        }
    }

    public List<BlockPos> m_60436_() { return toPush; }

    public List<BlockPos> m_60437_() { return toDestroy; }
}
