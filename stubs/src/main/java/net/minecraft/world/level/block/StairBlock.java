// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A half slab with a step on the FACING side (shape variants keep the straight step). */
public class StairBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    /**
     * Nothing here changes SHAPE from neighbouring stairs, unlike Minecraft, which sets inner and
     * outer corners on placement and neighbour updates.
     */
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;

    public StairBlock(Properties properties) {
        super(properties.with(FACING, Direction.NORTH).with(HALF, Half.BOTTOM).with(SHAPE, StairsShape.STRAIGHT).with(BlockStateProperties.WATERLOGGED, false).shape(StairBlock::shape));
    }

    private static VoxelShape shape(BlockState state) {
        boolean top = state.getValue(HALF) == Half.TOP;
        int y1 = top ? 0 : 8;
        VoxelShape step = switch (state.getValue(FACING)) {
            case NORTH -> box(0, y1, 0, 16, y1 + 8, 8);
            case SOUTH -> box(0, y1, 8, 16, y1 + 8, 16);
            case WEST -> box(0, y1, 0, 8, y1 + 8, 16);
            default -> box(8, y1, 0, 16, y1 + 8, 16);
        };
        return Shapes.or(top ? box(0, 8, 0, 16, 16, 16) : box(0, 0, 0, 16, 8, 16), step);
    }
}
