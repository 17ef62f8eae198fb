// Stand-in for the host (Minecraft).
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The registries. Filling them starts with the block registry, whose class fills the item
 * registry in turn, so the entries are there whichever class is touched first.
 */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new HashMap<>();
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    /**
     * Minecraft's entity type registry falls back to the pig for an unknown id; this one has no
     * default, so an unknown id gives null.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null);
    public static final Registry<VillagerType> VILLAGER_TYPE = create(Registries.VILLAGER_TYPE, null);
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = create(Registries.VILLAGER_PROFESSION, null);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null);
    public static final Registry<PoiType> POINT_OF_INTEREST_TYPE = create(Registries.POINT_OF_INTEREST_TYPE, null);
    /** The built-in registries plus the structures a world's data would bring. */
    public static final RegistryAccess ACCESS = ALL::get;

    static {
        MappedRegistry<Structure> structures = create(Registries.STRUCTURE, null);
        for (String style : new String[]{"plains", "desert", "savanna", "taiga", "snowy"})
            structures.bind(StructureTags.VILLAGE, structures.register(Identifier.withDefaultNamespace("village_" + style), new Structure()));
        bootstrap(Blocks.AIR, EntityTypes.VILLAGER, VillagerType.PLAINS, VillagerProfession.NONE, Attributes.MAX_HEALTH, PoiTypes.HOME);
    }

    private BuiltInRegistries() {}

    /** Touching the classes of the entries registers them. */
    public static void bootstrap(Object... entries) {}

    public static void register(Registry<?> registry) { ALL.put(registry.key(), registry); }

    private static <T> MappedRegistry<T> create(ResourceKey<Registry<T>> key, String defaultId) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultId == null ? null : Identifier.withDefaultNamespace(defaultId));
        ALL.put(key, registry);
        return registry;
    }
}
