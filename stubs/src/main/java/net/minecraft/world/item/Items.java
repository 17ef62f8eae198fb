// Stand-in for the host (Minecraft).
package net.minecraft.world.item;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The item registry's entries (an item for each block that has one, the seeds and the plain items) and item tag members. */
public final class Items {
    /**
     * Air is a plain block item in this stub, whereas Minecraft gives it its own air item class.
     */
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR));

    static {
        for (Block block : BuiltInRegistries.BLOCK)
            if (block != Blocks.AIR && block.hasItem()) register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block));
    }

    /**
     * Tools, weapons and armour here are plain items with stack size 1, without the durability,
     * tiers or attributes Minecraft gives them.
     */
    public static final Item OAK_LOG = Blocks.OAK_LOG.asItem(), COBBLESTONE = Blocks.COBBLESTONE.asItem(),
        WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT)), CARROT = register("carrot", new BlockItem(Blocks.CARROTS)),
        POTATO = register("potato", new BlockItem(Blocks.POTATOES)), BEETROOT_SEEDS = register("beetroot_seeds", new BlockItem(Blocks.BEETROOTS)),
        PUMPKIN_SEEDS = register("pumpkin_seeds", new BlockItem(Blocks.PUMPKIN_STEM)), MELON_SEEDS = register("melon_seeds", new BlockItem(Blocks.MELON_STEM)),
        WHEAT = register("wheat", 64), BEETROOT = register("beetroot", 64), BREAD = register("bread", 64), EMERALD = register("emerald", 64), COAL = register("coal", 64),
        STICK = register("stick", 64), ARROW = register("arrow", 64), RAW_COPPER = register("raw_copper", 64), RAW_IRON = register("raw_iron", 64),
        DIAMOND = register("diamond", 64), NETHERITE_SCRAP = register("netherite_scrap", 64), BOW = register("bow", 1),
        IRON_SWORD = register("iron_sword", 1), IRON_PICKAXE = register("iron_pickaxe", 1), WOODEN_HOE = register("wooden_hoe", 1), SHEARS = register("shears", 1),
        CHAINMAIL_HELMET = register("chainmail_helmet", 1), CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", 1);

    /** Swords of the higher tiers, for a player to hold. */
    static { for (String sword : new String[]{"diamond_sword", "netherite_sword"}) register(sword, 1); }

    static { ((MappedRegistry<Item>) BuiltInRegistries.ITEM).bind(ItemTags.VILLAGER_PLANTABLE_SEEDS, WHEAT_SEEDS, CARROT, POTATO, BEETROOT_SEEDS); }

    private Items() {}

    private static Item register(String id, int maxStackSize) { return register(id, new Item(maxStackSize)); }
    private static Item register(String id, Item item) { return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(id), item); }
}
