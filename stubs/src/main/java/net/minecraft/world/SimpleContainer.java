// Stand-in for the host (Minecraft).
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public class SimpleContainer {
    private final ItemStack[] items;

    public SimpleContainer(int size) { items = new ItemStack[size]; Arrays.fill(items, ItemStack.EMPTY); }

    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    /** Adds a copy of the stack, first onto matching stacks, then into empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++)
            for (int i = 0; i < items.length && !rest.isEmpty(); i++) {
                if (pass == 0 ? items[i].isEmpty() || !ItemStack.isSameItemSameComponents(items[i], rest) : !items[i].isEmpty()) continue;
                if (pass == 1) { items[i] = rest.copyWithCount(0); }
                int moved = Math.min(rest.getCount(), Math.min(64, rest.getMaxStackSize()) - items[i].getCount());
                items[i].grow(moved); rest.shrink(moved);
            }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }
}
