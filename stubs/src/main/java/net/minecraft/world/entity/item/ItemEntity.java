// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item stack lying in the world. */
public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) { super(EntityTypes.ITEM, level); this.item = item; setPos(x, y, z); }

    public ItemStack getItem() { return item; }
}
