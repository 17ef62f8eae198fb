// Stand-in for the host (Minecraft).
package net.minecraft.world.item.trading;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * One trade. The first cost count is the base count, raised by demand times price multiplier
 * and shifted by the special price, kept between 1 and the stack size. Equality is identity.
 */
public class MerchantOffer {
    private final ItemCost baseCostA;
    private final ItemStack result;
    private final float priceMultiplier;
    private int demand, specialPriceDiff;

    public MerchantOffer(ItemCost baseCostA, ItemStack result, float priceMultiplier) { this.baseCostA = baseCostA; this.result = result; this.priceMultiplier = priceMultiplier; }

    public ItemStack getBaseCostA() { return baseCostA.itemStack(); }
    public ItemStack getCostA() { return new ItemStack(baseCostA.item(), getModifiedCostCount(baseCostA)); }
    public ItemStack getResult() { return result; }
    public int getDemand() { return demand; }
    public void setDemand(int demand) { this.demand = demand; }
    public float getPriceMultiplier() { return priceMultiplier; }
    public int getSpecialPriceDiff() { return specialPriceDiff; }
    public void setSpecialPriceDiff(int diff) { specialPriceDiff = diff; }
    public void resetSpecialPriceDiff() { specialPriceDiff = 0; }

    private int getModifiedCostCount(ItemCost cost) {
        int base = cost.count();
        int demandBonus = Math.max(0, Mth.floor(base * demand * priceMultiplier));
        return Mth.clamp(base + demandBonus + specialPriceDiff, 1, cost.itemStack().getMaxStackSize());
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(baseCostA, result.copy(), priceMultiplier);
        copy.demand = demand; copy.specialPriceDiff = specialPriceDiff;
        return copy;
    }
}
