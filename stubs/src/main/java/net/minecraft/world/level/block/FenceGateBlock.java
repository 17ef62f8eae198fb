// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A gate; closed it blocks like a fence (1.5 blocks tall), open it lets through. */
public class FenceGateBlock extends Block {
    /**
     * Unlike Minecraft's gate, nothing here opens it on use or redstone, or sets IN_WALL beside
     * walls.
     */
    public FenceGateBlock(Properties properties) {
        super(properties.with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).with(BlockStateProperties.OPEN, false).with(BlockStateProperties.POWERED, false)
            .with(BlockStateProperties.IN_WALL, false).shape(FenceGateBlock::shape).sound(SoundType.WOOD));
    }

    private static VoxelShape shape(BlockState state) {
        if (state.getValue(BlockStateProperties.OPEN)) return Shapes.empty();
        return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis() == Direction.Axis.Z ? box(0, 0, 6, 16, 24, 10) : box(6, 0, 0, 10, 24, 16);
    }
}
