// Stand-in for the host (Minecraft).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/** An item type; compared by identity. */
public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final int maxStackSize;

    public Item(int maxStackSize) { this.maxStackSize = maxStackSize; }

    /** The item of the block, or air when it has none. */
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    /** The English name from the id, e.g. {@code iron_sword} gives "Iron Sword". */
    public Component getName() { return Component.englishName(BuiltInRegistries.ITEM.getKey(this)); }
    @Override public Item asItem() { return this; }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
