// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Two halves; the head is one step from the foot along FACING. */
public class BedBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock(Properties properties) {
        // The bed collides as one solid box nine sixteenths tall; Minecraft's bed has legs with
        // gaps beneath its slab.
        super(properties.with(FACING, Direction.NORTH).with(PART, BedPart.FOOT).with(OCCUPIED, false).shape(box(0, 0, 0, 16, 9, 16)).sound(SoundType.WOOD).blockEntity());
    }
}
