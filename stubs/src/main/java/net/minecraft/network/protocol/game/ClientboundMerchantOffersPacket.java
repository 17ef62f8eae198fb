// Stand-in for the host (Minecraft).
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.trading.MerchantOffers;

/** The trade list sent to a player's open merchant screen; it keeps its own copy of the offers. */
public class ClientboundMerchantOffersPacket {
    private final int containerId;
    private final MerchantOffers offers;
    private final int villagerLevel, villagerXp;
    private final boolean showProgress, canRestock;

    public ClientboundMerchantOffersPacket(int containerId, MerchantOffers offers, int villagerLevel, int villagerXp, boolean showProgress, boolean canRestock) {
        this.containerId = containerId; this.offers = offers.copy(); this.villagerLevel = villagerLevel; this.villagerXp = villagerXp;
        this.showProgress = showProgress; this.canRestock = canRestock;
    }
    public MerchantOffers getOffers() { return offers; }
    public int getVillagerXp() { return villagerXp; }
    public boolean showProgress() { return showProgress; }
    public boolean canRestock() { return canRestock; }
}
