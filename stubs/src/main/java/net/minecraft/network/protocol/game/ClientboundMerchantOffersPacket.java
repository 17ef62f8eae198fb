// Stand-in for the host (Minecraft).
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.trading.MerchantOffers;

/** The trade list sent to a player's open merchant screen; it keeps its own copy of the offers. */
public class ClientboundMerchantOffersPacket {
    private final MerchantOffers offers;

    public ClientboundMerchantOffersPacket(int containerId, MerchantOffers offers, int villagerLevel, int villagerXp, boolean showProgress, boolean canRestock) { this.offers = offers.copy(); }
    public MerchantOffers getOffers() { return offers; }
}
