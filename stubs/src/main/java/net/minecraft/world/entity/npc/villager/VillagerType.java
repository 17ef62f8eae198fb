// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A villager's home biome look; the constants are registry keys. */
public final class VillagerType {
    public static final ResourceKey<VillagerType> DESERT = register("desert"), JUNGLE = register("jungle"), PLAINS = register("plains"),
        SAVANNA = register("savanna"), SNOW = register("snow"), SWAMP = register("swamp"), TAIGA = register("taiga");

    /**
     * No biome map is kept here, unlike Minecraft, which picks a villager's type from the biome it
     * spawns in.
     */
    private static ResourceKey<VillagerType> register(String name) {
        ResourceKey<VillagerType> key = ResourceKey.create(Registries.VILLAGER_TYPE, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.VILLAGER_TYPE, key.identifier(), new VillagerType());
        return key;
    }
}
