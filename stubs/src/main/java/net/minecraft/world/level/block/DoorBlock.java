// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Two halves, the upper one above the lower; a thin slab that swings to the hinge side when open. */
public class DoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final EnumProperty<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN, POWERED = BlockStateProperties.POWERED;

    /**
     * Unlike Minecraft's door, which wooden kinds open on use, which redstone opens and which
     * loses its other half when one half is broken, this stub only sets the default state, shape
     * and sound.
     */
    public DoorBlock(Properties properties) {
        super(properties.with(FACING, Direction.NORTH).with(HALF, DoubleBlockHalf.LOWER).with(HINGE, DoorHingeSide.LEFT).with(OPEN, false).with(POWERED, false)
            .shape(DoorBlock::shape).sound(SoundType.WOOD));
    }

    private static VoxelShape shape(BlockState state) {
        Direction facing = state.getValue(FACING);
        return slab(!state.getValue(OPEN) ? facing.getOpposite() : state.getValue(HINGE) == DoorHingeSide.RIGHT ? facing.getCounterClockWise() : facing.getClockWise());
    }

    /** A 3/16 thick slab against the given side. */
    static VoxelShape slab(Direction side) {
        return switch (side) {
            case NORTH -> box(0, 0, 0, 16, 16, 3);
            case SOUTH -> box(0, 0, 13, 16, 16, 16);
            case WEST -> box(0, 0, 0, 3, 16, 16);
            default -> box(13, 0, 0, 16, 16, 16);
        };
    }
}
