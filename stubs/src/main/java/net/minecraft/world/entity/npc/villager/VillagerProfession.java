// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A villager's job; the constants are registry keys. */
public final class VillagerProfession {
    public static final ResourceKey<VillagerProfession> NONE = register("none"), ARMORER = register("armorer"), BUTCHER = register("butcher"),
        CARTOGRAPHER = register("cartographer"), CLERIC = register("cleric"), FARMER = register("farmer"), FISHERMAN = register("fisherman"),
        FLETCHER = register("fletcher"), LEATHERWORKER = register("leatherworker"), LIBRARIAN = register("librarian"), MASON = register("mason"),
        NITWIT = register("nitwit"), SHEPHERD = register("shepherd"), TOOLSMITH = register("toolsmith"), WEAPONSMITH = register("weaponsmith");

    private static ResourceKey<VillagerProfession> register(String name) {
        ResourceKey<VillagerProfession> key = ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name));
        // Registered with no job site, requested items, secondary point or work sound, unlike
        // Minecraft, where each profession carries these.
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, key.identifier(), new VillagerProfession());
        return key;
    }
}
