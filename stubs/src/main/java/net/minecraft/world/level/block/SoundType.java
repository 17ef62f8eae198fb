// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** The sounds of a block. */
public record SoundType(float getPitch, SoundEvent getPlaceSound) {
    /**
     * Minecraft's SoundType also holds a volume and further sounds.
     */
    public static final SoundType STONE = new SoundType(1, SoundEvents.STONE_PLACE), WOOD = new SoundType(1, SoundEvents.WOOD_PLACE),
        GRASS = new SoundType(1, SoundEvents.GRASS_PLACE), GRAVEL = new SoundType(1, SoundEvents.GRAVEL_PLACE), SAND = new SoundType(1, SoundEvents.SAND_PLACE);
}
