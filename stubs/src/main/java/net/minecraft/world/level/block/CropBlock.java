// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A crop with an {@code age} property; its item is the seed, registered under another id. */
public class CropBlock extends Block {
    public CropBlock(IntegerProperty age, Properties properties) { super(properties.with(age, 0).noCollision().sound(SoundType.GRASS).noItem()); }
}
