// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main and hotbar slots (0 to 8 are the hotbar). */
public class Inventory extends SimpleContainer {
    public Inventory() { super(36); }

    /** Nothing here watches the inventory for changes. */
    public void setChanged() {}

    /** Adds the stack like {@link #addItem}, leaving in it what did not fit; false when some did not fit (or it was empty). */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        stack.shrink(stack.getCount() - addItem(stack).getCount());
        return stack.isEmpty();
    }
}
