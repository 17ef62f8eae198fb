// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item stack lying in the world. */
public class ItemEntity extends Entity {
    /** Which stack it holds is not kept: nothing here picks items up. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) { super(EntityTypes.ITEM, level); setPos(x, y, z); }
}
