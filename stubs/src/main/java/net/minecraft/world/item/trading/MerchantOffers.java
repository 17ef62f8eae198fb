// Stand-in for the host (Minecraft).
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A merchant's trades in order. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    /** A list of copies of the offers, in the same order. */
    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer offer : this) copy.add(offer.copy());
        return copy;
    }
}
