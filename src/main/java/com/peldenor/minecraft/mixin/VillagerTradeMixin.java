/*
 * Keeps TradeDiscounts informed of which player a villager is trading with. The villager is bound
 * to the player after setTradingPlayer completes on the server. It is bound again at the start of
 * updateSpecialPrices, before vanilla recomputes prices for that player.
 */
package com.peldenor.minecraft.mixin;

import com.peldenor.minecraft.TradeDiscounts;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Villager.class)
abstract class VillagerTradeMixin {

    @Inject(method = "setTradingPlayer", at = @At("TAIL"))
    private void peldenor$player(final Player player, final CallbackInfo callback) {
        final Villager villager = (Villager) (Object) this;
        // Client-side villagers are skipped here, whereas the refresh hook below binds without
        // this check.
        if (!villager.level().isClientSide()) {
            TradeDiscounts.bind(villager, player);
        }
    }

    @Inject(method = "updateSpecialPrices", at = @At("HEAD"))
    private void peldenor$refresh(final Player player, final CallbackInfo callback) {
        // Injected at HEAD, so the binding is in place before the vanilla price update runs.
        TradeDiscounts.bind((Villager) (Object) this, player);
    }
}
