// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.npc.villager;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/** A villager: its data, trades, food and brain. */
public class Villager extends AbstractVillager {
    private static final Map<Item, Integer> FOOD_POINTS = Map.of(Items.BREAD, 4, Items.POTATO, 1, Items.CARROT, 1, Items.BEETROOT, 1);
    /** First-level trades by profession; only the farmer's are listed here. */
    private static final Map<ResourceKey<VillagerProfession>, List<MerchantOffer>> TRADES = Map.of(VillagerProfession.FARMER, List.of(
        new MerchantOffer(new ItemCost(Items.WHEAT, 20), new ItemStack(Items.EMERALD), 16, 2, 0.05F), new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(Items.BREAD, 6), 16, 1, 0.05F)));
    private VillagerData villagerData;
    private boolean villagerDataFinalized;
    private int villagerXp, foodLevel, numberOfRestocksToday;
    private long lastRestockGameTime;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        villagerData = new VillagerData(BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS), BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE), 1);
    }

    public VillagerData getVillagerData() { return villagerData; }
    /** A new profession makes new offers. */
    public void setVillagerData(VillagerData data) { if (!data.profession().equals(villagerData.profession())) offers = null; villagerData = data; }
    public boolean isVillagerDataFinalized() { return villagerDataFinalized; }
    public void setVillagerDataFinalized(boolean finalized) { villagerDataFinalized = finalized; }
    public int getVillagerXp() { return villagerXp; }
    public void setVillagerXp(int xp) { villagerXp = xp; }
    @SuppressWarnings("unchecked")
    @Override public Brain<Villager> getBrain() { return (Brain<Villager>) super.getBrain(); }

    /** Twice a day at most, the second time at least 2400 ticks after the first. */
    public boolean canRestock() { return numberOfRestocksToday == 0 || numberOfRestocksToday < 2 && level().getGameTime() > lastRestockGameTime + 2400L; }

    /** An adult that is awake and has at least 12 food points (bread 4; carrot, potato, beetroot 1). */
    public boolean canBreed() { return foodLevel + countFoodPointsInInventory() >= 12 && !isSleeping() && getAge() == 0; }

    private int countFoodPointsInInventory() {
        int points = 0;
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack stack = getInventory().getItem(i);
            points += FOOD_POINTS.getOrDefault(stack.getItem(), 0) * stack.getCount();
        }
        return points;
    }

    /** A new villager (not yet added) with the type of one of the parents. */
    @Override public Villager getBreedOffspring(ServerLevel level, AgeableMob partner) {
        Villager child = new Villager(EntityTypes.VILLAGER, level);
        boolean mine = !(partner instanceof Villager other) || random.nextBoolean();
        child.setVillagerData(child.getVillagerData().withType(mine ? villagerData.type() : ((Villager) partner).villagerData.type()));
        return child;
    }

    @Override protected void updateTrades() { villagerData.profession().unwrapKey().map(TRADES::get).ifPresent(trades -> trades.forEach(offer -> offers.add(offer.copy()))); }

    /** Adults with offers start trading. */
    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (isBaby() || !isAlive() || isTrading() || isSleeping() || getOffers().isEmpty()) return InteractionResult.PASS;
        if (!level().isClientSide()) startTrading(player);
        return InteractionResult.SUCCESS;
    }

    private void startTrading(Player player) {
        updateSpecialPrices(player);
        setTradingPlayer(player);
        if (player instanceof ServerPlayer server)
            server.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new MerchantMenu(id, inventory, this), getName()))
                .ifPresent(id -> server.sendMerchantOffers(id, getOffers(), villagerData.level(), villagerXp, villagerData.level() > 0, canRestock()));
    }

    /** Clearing the trader ends trading, which resets the special prices. */
    @Override public void setTradingPlayer(Player player) {
        boolean stops = getTradingPlayer() != null && player == null;
        super.setTradingPlayer(player);
        if (stops) for (MerchantOffer offer : getOffers()) offer.resetSpecialPriceDiff();
    }

    /** Prices follow the player's reputation; no gossip is kept here, so it is 0 and prices stay. */
    private void updateSpecialPrices(Player player) {}
}
