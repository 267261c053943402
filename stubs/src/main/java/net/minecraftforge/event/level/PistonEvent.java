// Stand-in for Forge's PistonEvent: a piston is about to extend or retract; cancel to prevent.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;

/**
 * Forge's PistonMoveType also carries an isExtend flag; this stub has none, so code compares with
 * EXTEND instead.
 */
public class PistonEvent extends BlockEvent {
    public enum PistonMoveType { EXTEND, RETRACT }

    private final Direction direction;
    private final PistonMoveType moveType;

    public PistonEvent(LevelAccessor level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() { return direction; }

    public PistonMoveType getPistonMoveType() { return moveType; }

    public BlockPos getFaceOffsetPos() { return getPos().m_121945_(direction); }

    public PistonStructureResolver getStructureHelper() {
        return getLevel() instanceof Level level
                ? new PistonStructureResolver(level, getPos(), direction, moveType == PistonMoveType.EXTEND) : null;
    }

    public static class Pre extends PistonEvent {
        public Pre(LevelAccessor level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }
}
