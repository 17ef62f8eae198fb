/*
 * Adjusts the special-price differences in a merchant offers packet once its constructor has
 * stored the offer list. Each value is read from the source offer and passed through
 * TradeDiscounts.packetSpecialPrice. The result is written to the offer at the same index in the
 * packet's own list.
 */
package com.peldenor.minecraft.mixin;

import com.peldenor.minecraft.TradeDiscounts;

import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientboundMerchantOffersPacket.class)
abstract class MerchantPacketMixin {

    @Shadow @Final private MerchantOffers offers;

    @Inject(method = "<init>(ILnet/minecraft/world/item/trading/MerchantOffers;IIZZ)V",
            at = @At("RETURN"))
    private void peldenor$snapshot(final int container, final MerchantOffers source, final int level,
            final int xp, final boolean progress, final boolean restock, final CallbackInfo callback) {
        // Offers are paired by index, so the packet's list must hold at least as many entries as
        // the source, in the same order.
        for (int i = 0; i < source.size(); i++) {
            final MerchantOffer original = source.get(i);
            // The original offer is passed along with its price difference, so the discount logic
            // can see which offer it is pricing.
            offers.get(i).setSpecialPriceDiff(
                    TradeDiscounts.packetSpecialPrice(original, original.getSpecialPriceDiff()));
        }
    }
}
