// Stand-in for the host (Minecraft).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The trade screen with a merchant; closing it ends the trade. */
public class MerchantMenu extends AbstractContainerMenu {
    private final AbstractVillager trader;

    public MerchantMenu(int containerId, Inventory inventory, AbstractVillager trader) { super(null, containerId); this.trader = trader; }

    /** Recomputes the result slot from the payment slots; they hold nothing here, so there is no result. */
    public void updateSellItem() {}
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return trader.getTradingPlayer() == player; }
    @Override public void removed(Player player) { super.removed(player); trader.setTradingPlayer(null); }
}
