// Stand-in for the host (Minecraft).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu open for a player. {@link #broadcastChanges()} sends each data slot whose value changed
 * since it was last sent; the client applies it with {@link #setData}.
 */
public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    /** The menu's type; null for menus the client builds without one (inventory, trading). */
    public MenuType<?> getType() { return menuType; }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public boolean clickMenuButton(Player player, int id) { return false; }
    public void removed(Player player) {}

    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); remoteData.add(0); return slot; }
    public void setData(int id, int value) { dataSlots.get(id).set(value); }
    public void setSynchronizer(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; }

    public void broadcastChanges() {
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            if (value != remoteData.get(i)) { remoteData.set(i, value); if (synchronizer != null) synchronizer.sendDataChange(this, i, value); }
        }
    }
}
