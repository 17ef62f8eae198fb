// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Saplings never grow, unlike Minecraft's.
 */
public class SaplingBlock extends Block {
    public SaplingBlock(Properties properties) { super(properties.with(BlockStateProperties.STAGE, 0).noCollision().sound(SoundType.GRASS)); }
}
