// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A trading mob with an inventory. */
public abstract class AbstractVillager extends AgeableMob {
    private final SimpleContainer inventory = new SimpleContainer(8);
    protected MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    public SimpleContainer getInventory() { return inventory; }
    /** Made by {@link #updateTrades()} on first use. */
    public MerchantOffers getOffers() { if (offers == null) { offers = new MerchantOffers(); updateTrades(); } return offers; }
    /**
     * An empty default here, where Minecraft declares it abstract, so a subclass that does not
     * override it gets no offers.
     */
    protected void updateTrades() {}
    public Player getTradingPlayer() { return tradingPlayer; }
    public void setTradingPlayer(Player player) { tradingPlayer = player; }
    public boolean isTrading() { return tradingPlayer != null; }
}
