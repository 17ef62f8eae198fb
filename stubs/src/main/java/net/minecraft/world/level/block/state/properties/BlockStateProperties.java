// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** The shared property instances; blocks with the same property name use the same instance. */
public final class BlockStateProperties {
    public static final BooleanProperty OPEN = BooleanProperty.create("open"), POWERED = BooleanProperty.create("powered"),
        OCCUPIED = BooleanProperty.create("occupied"), WATERLOGGED = BooleanProperty.create("waterlogged"),
        PERSISTENT = BooleanProperty.create("persistent"), SNOWY = BooleanProperty.create("snowy"), LIT = BooleanProperty.create("lit"),
        IN_WALL = BooleanProperty.create("in_wall");
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
    public static final EnumProperty<StairsShape> STAIRS_SHAPE = EnumProperty.create("shape", StairsShape.class);
    public static final EnumProperty<DoorHingeSide> DOOR_HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    public static final IntegerProperty AGE_3 = IntegerProperty.create("age", 0, 3), AGE_7 = IntegerProperty.create("age", 0, 7),
        LEVEL = IntegerProperty.create("level", 0, 15), MOISTURE = IntegerProperty.create("moisture", 0, 7),
        DISTANCE = IntegerProperty.create("distance", 1, 7), STAGE = IntegerProperty.create("stage", 0, 1),
        LEVEL_COMPOSTER = IntegerProperty.create("level", 0, 8);

    private BlockStateProperties() {}
}
