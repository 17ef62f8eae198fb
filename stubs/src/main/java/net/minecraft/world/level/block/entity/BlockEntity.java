// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

/** Extra data kept at a block. */
public class BlockEntity {
    private final BlockPos pos;
    private BlockState state;

    public BlockEntity(BlockPos pos, BlockState state) { this.pos = pos.immutable(); this.state = state; }
    public BlockState getBlockState() { return state; }
    public void setBlockState(BlockState state) { this.state = state; }

    /** Reads saved data; a plain block entity keeps no fields, so it reads none. */
    public final void loadWithComponents(ValueInput input) { loadAdditional(input); }
    protected void loadAdditional(ValueInput input) {}
}
