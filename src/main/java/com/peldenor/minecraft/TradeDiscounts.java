/*
 * Applies quest-reputation discounts to villager trade prices. bind ties each of a villager's
 * offers to a binding holding the ledger, the player id and the villager id. cost and
 * packetSpecialPrice look an offer up and reprice it through QuestDiscount, leaving unbound offers
 * at native prices. sync notices when the percent changed since bind and rebinds and resends the
 * offers. start and stop set the shared ledger and clear all bindings.
 */
package com.peldenor.minecraft;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

public final class TradeDiscounts {
    private TradeDiscounts() {
    }

    /**
     * The percent is read from the ledger on every call, so prices follow ledger changes without
     * rebinding.
     */
    private record Binding(QuestLedger ledger, String playerId, String npcId) {
        int percent() {
            return ledger.discountPercent(playerId, npcId);
        }
    }

    private static QuestLedger ledger;
    /**
     * Weak keys let offers and villagers the game discards drop out. Only this map is
     * synchronized.
     */
    private static final Map<MerchantOffer, Binding> offers =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Percent recorded at the last bind for each villager; sync compares against it.
     */
    private static final Map<Villager, Integer> displayed = new WeakHashMap<>();

    public static void start(QuestLedger value) {
        ledger = value;
        offers.clear();
        displayed.clear();
    }

    public static void stop() {
        ledger = null;
        offers.clear();
        displayed.clear();
    }

    public static void bind(Villager villager, Player player) {
        bind(villager, player, ledger);
    }

    /**
     * Old bindings are cleared first, so a non-server player or null ledger leaves this villager's
     * offers at native price.
     */
    public static void bind(Villager villager, Player player, QuestLedger data) {
        for (MerchantOffer offer : villager.getOffers()) {
            offers.remove(offer);
        }
        displayed.remove(villager);
        if (!(player instanceof ServerPlayer) || data == null) {
            return;
        }
        Binding binding = new Binding(data,
                player.getUUID().toString(), villager.getUUID().toString());
        for (MerchantOffer offer : villager.getOffers()) {
            offers.put(offer, binding);
        }
        displayed.put(villager, binding.percent());
    }

    public static int cost(MerchantOffer offer, int nativeCost) {
        Binding binding = offers.get(offer);
        return binding == null ? nativeCost : QuestDiscount.cost(nativeCost, binding.percent());
    }

    public static int packetSpecialPrice(MerchantOffer offer, int nativeSpecialPrice) {
        Binding binding = offers.get(offer);
        // A zero percent keeps the client's native special price unchanged.
        if (binding == null || binding.percent() == 0) {
            return nativeSpecialPrice;
        }
        // Rebuild the native cost, apply the discount, and express it again as a special-price offset.
        int base = offer.getBaseCostA().getCount();
        // Demand part of the price, floored and never negative, so negative demand adds nothing.
        int demand = Math.max(0, Mth.floor(base * offer.getDemand() * offer.getPriceMultiplier()));
        // Example: base 10, demand 0, special price -2 gives native cost 8 (clamped to 1..stack
        // size), and the returned offset is QuestDiscount.cost(8, percent) - 10.
        int nativeCost = Mth.clamp(base + demand + nativeSpecialPrice,
                1, offer.getBaseCostA().getMaxStackSize());
        return QuestDiscount.cost(nativeCost, binding.percent()) - base - demand;
    }

    public static void sync(Villager villager) {
        if (!(villager.getTradingPlayer() instanceof ServerPlayer player)
                || !(player.containerMenu instanceof MerchantMenu menu) || ledger == null) {
            return;
        }
        int percent = ledger.discountPercent(player.getUUID().toString(),
                villager.getUUID().toString());
        // Integer.equals handles a villager with no recorded percent (null) as a change.
        if (!Integer.valueOf(percent).equals(displayed.get(villager))) {
            bind(villager, player);
            // Refresh the result slot and resend the offer list so the open screen shows the new
            // prices.
            menu.updateSellItem();
            player.sendMerchantOffers(menu.containerId, villager.getOffers(),
                    villager.getVillagerData().level(), villager.getVillagerXp(),
                    true, villager.canRestock());
            menu.broadcastChanges();
        }
    }
}
