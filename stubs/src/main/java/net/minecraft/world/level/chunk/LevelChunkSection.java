// Stand-in for the host (Minecraft).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16 block rows of a chunk; coordinates are section-local (0 to 15). */
public final class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());

    public PalettedContainer<BlockState> getStates() { return states; }
    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }
    public BlockState setBlockState(int x, int y, int z, BlockState state) { return states.getAndSet(x, y, z, state); }
}
