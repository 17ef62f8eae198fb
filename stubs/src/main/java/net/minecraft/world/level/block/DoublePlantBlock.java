// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A two-block-tall plant without collision. */
public class DoublePlantBlock extends Block {
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /**
     * Unlike Minecraft's, nothing here places the upper half or breaks both halves together.
     */
    public DoublePlantBlock(Properties properties) { super(properties.with(HALF, DoubleBlockHalf.LOWER).noCollision().sound(SoundType.GRASS)); }
}
