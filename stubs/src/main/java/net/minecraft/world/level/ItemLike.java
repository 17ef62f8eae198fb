// Stand-in for the host (Minecraft).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that stands for an item. */
public interface ItemLike {
    Item asItem();
}
