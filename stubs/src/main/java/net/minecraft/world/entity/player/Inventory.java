// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** A player's 36 main and hotbar slots (0 to 8 are the hotbar). */
public class Inventory {
    public final Player player;
    private final ItemStack[] items = new ItemStack[36];
    private int changes;

    public Inventory(Player player) { this.player = player; Arrays.fill(items, ItemStack.EMPTY); }

    public int getContainerSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; setChanged(); }
    public void setChanged() { changes++; }

    /** Moves the stack onto matching stacks, then into empty slots; false when some of it did not fit (it stays in the stack). */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++)
            for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
                if (pass == 0 ? items[i].isEmpty() || !ItemStack.isSameItemSameComponents(items[i], stack) : !items[i].isEmpty()) continue;
                if (pass == 1) items[i] = stack.copyWithCount(0);
                int moved = Math.min(stack.getCount(), Math.min(64, stack.getMaxStackSize()) - items[i].getCount());
                items[i].grow(moved); stack.shrink(moved);
            }
        setChanged();
        return stack.isEmpty();
    }
}
