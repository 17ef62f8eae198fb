// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A block position with the state it had when captured. */
public final class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    /**
     * Only the block state is kept; NeoForge's snapshot also records the block entity data and
     * update flags.
     */
    private BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state) { this.level = level; this.pos = pos.immutable(); this.state = state; }

    public static BlockSnapshot create(LevelAccessor level, BlockPos pos) { return new BlockSnapshot(level, pos, level.getBlockState(pos)); }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
}
