/*
 * Passes the cost count that getModifiedCostCount computes, together with its offer, through
 * TradeDiscounts.cost and returns that value instead.
 */
package com.peldenor.minecraft.mixin;

import com.peldenor.minecraft.TradeDiscounts;

import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MerchantOffer.class)
abstract class MerchantOfferMixin {

    @Inject(method = "getModifiedCostCount", at = @At("RETURN"), cancellable = true)
    private void peldenor$cost(final ItemCost item, final CallbackInfoReturnable<Integer> result) {
        // The vanilla result is handed over, so the discount adjusts the already modified count
        // rather than the base cost.
        result.setReturnValue(TradeDiscounts.cost((MerchantOffer) (Object) this, result.getReturnValue()));
    }
}
