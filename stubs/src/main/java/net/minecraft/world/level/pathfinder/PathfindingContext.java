// Stand-in for the host (Minecraft).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** What one path search reads: the level (the mob it searches for is taken for the mixins). */
public class PathfindingContext {
    private final CollisionGetter level;

    public PathfindingContext(CollisionGetter level, Mob mob) { this.level = level; }

    /** The type of the block at the position, from its state. */
    public PathType getPathTypeFromState(int x, int y, int z) {
        BlockState state = level.getBlockState(new BlockPos(x, y, z));
        if (state.getBlock() instanceof DoorBlock) return state.getValue(BlockStateProperties.OPEN) ? PathType.DOOR_OPEN : PathType.DOOR_WOOD_CLOSED;
        if (state.getBlock() instanceof FenceGateBlock && !state.getValue(BlockStateProperties.OPEN)) return PathType.FENCE;
        if (state.getBlock() instanceof LeavesBlock) return PathType.LEAVES;
        if (!state.getFluidState().isEmpty()) return PathType.WATER;
        return state.blocksMotion() ? PathType.BLOCKED : PathType.OPEN;
    }
}
