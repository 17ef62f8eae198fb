// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/** A villager's type, profession and level. */
public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    public VillagerData withType(Holder<VillagerType> type) { return new VillagerData(type, profession, level); }
    public VillagerData withProfession(Holder<VillagerProfession> profession) { return new VillagerData(type, profession, level); }
    public VillagerData withProfession(HolderLookup.Provider registries, ResourceKey<VillagerProfession> profession) {
        return withProfession(registries.<VillagerProfession>lookupOrThrow(Registries.VILLAGER_PROFESSION).getOrThrow(profession));
    }
}
