// Stand-in for the host (Minecraft).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent SKELETON_SHOOT = of("entity.skeleton.shoot"), VILLAGER_WORK_TOOLSMITH = of("entity.villager.work_toolsmith"),
        VILLAGER_WORK_SHEPHERD = of("entity.villager.work_shepherd"), VILLAGER_WORK_FARMER = of("entity.villager.work_farmer"),
        VILLAGER_WORK_BUTCHER = of("entity.villager.work_butcher"), VILLAGER_WORK_MASON = of("entity.villager.work_mason"),
        WOOD_BREAK = of("block.wood.break"), WOOD_PLACE = of("block.wood.place"), STONE_PLACE = of("block.stone.place"),
        GRASS_PLACE = of("block.grass.place"), GRAVEL_PLACE = of("block.gravel.place"), SAND_PLACE = of("block.sand.place");

    private SoundEvents() {}

    /**
     * These sounds are never put in a registry, unlike Minecraft, where each one is registered in
     * the sound event registry.
     */
    private static SoundEvent of(String path) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path)); }
}
