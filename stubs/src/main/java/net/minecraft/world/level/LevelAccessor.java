// Stand-in for the host (Minecraft).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Reads and writes blocks. */
public interface LevelAccessor extends CollisionGetter {
    boolean isClientSide();
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
