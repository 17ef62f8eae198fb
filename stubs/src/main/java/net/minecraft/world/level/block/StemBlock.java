// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A pumpkin or melon stem. */
public class StemBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public StemBlock(Properties properties) { super(properties.with(AGE, 0).noCollision().sound(SoundType.GRASS).noItem()); }
}
