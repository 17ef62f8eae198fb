// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.npc.villager;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** A villager: its data, trades, food and brain. */
public class Villager extends AbstractVillager {
    private static final Map<Item, Integer> FOOD_POINTS = Map.of(Items.BREAD, 4, Items.POTATO, 1, Items.CARROT, 1, Items.BEETROOT, 1);
    /** First-level trades by profession; only the farmer's are listed here. */
    private static final Map<ResourceKey<VillagerProfession>, List<MerchantOffer>> TRADES = Map.of(VillagerProfession.FARMER, List.of(
        new MerchantOffer(new ItemCost(Items.WHEAT, 20), new ItemStack(Items.EMERALD), 0.05F), new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(Items.BREAD, 6), 0.05F)));
    /** The memories of places that are saved with the villager. */
    private static final List<MemoryModuleType<GlobalPos>> PLACES = List.of(MemoryModuleType.HOME, MemoryModuleType.JOB_SITE);
    private VillagerData villagerData;
    private int villagerXp, foodLevel;
    private int nextPath;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        getNavigation().setCanOpenDoors(true);
        villagerData = new VillagerData(BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS), BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE), 1);
    }

    /** Its data, food, inventory and the places it remembers. */
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("type", villagerData.type().unwrapKey().orElseThrow().identifier().toString());
        output.putString("profession", villagerData.profession().unwrapKey().orElseThrow().identifier().toString());
        output.putInt("level", villagerData.level());
        output.putInt("FoodLevel", foodLevel);
        CompoundTag items = new CompoundTag(), brain = new CompoundTag();
        for (int i = 0; i < getInventory().getContainerSize(); i++) if (!getInventory().getItem(i).isEmpty()) items.put(Integer.toString(i), getInventory().getItem(i).save());
        output.store("Inventory", items);
        for (MemoryModuleType<GlobalPos> type : PLACES) getBrain().getMemory(type).ifPresent(place -> {
            CompoundTag memory = new CompoundTag();
            memory.putString("dimension", place.dimension().identifier().toString());
            memory.putLong("pos", place.pos().asLong());
            brain.put(type.toString(), memory);
        });
        output.store("Brain", brain);
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        villagerData = new VillagerData(BuiltInRegistries.VILLAGER_TYPE.getOrThrow(ResourceKey.create(Registries.VILLAGER_TYPE, Identifier.parse(input.getStringOr("type", "minecraft:plains")))),
            BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.parse(input.getStringOr("profession", "minecraft:none")))),
            input.getIntOr("level", 1));
        foodLevel = input.getIntOr("FoodLevel", 0);
        CompoundTag items = input.read("Inventory").orElseGet(CompoundTag::new), brain = input.read("Brain").orElseGet(CompoundTag::new);
        for (int i = 0; i < getInventory().getContainerSize(); i++) if (items.contains(Integer.toString(i))) getInventory().setItem(i, ItemStack.parseOptional(items.getCompoundOrEmpty(Integer.toString(i))));
        for (MemoryModuleType<GlobalPos> type : PLACES) if (brain.contains(type.toString())) {
            CompoundTag memory = brain.getCompoundOrEmpty(type.toString());
            getBrain().setMemory(type, GlobalPos.of(ResourceKey.create(Registries.DIMENSION, Identifier.parse(memory.getStringOr("dimension", ""))), BlockPos.of(memory.getLongOr("pos", 0))));
        }
    }

    public VillagerData getVillagerData() { return villagerData; }
    /** A new profession makes new offers. */
    public void setVillagerData(VillagerData data) { if (!data.profession().equals(villagerData.profession())) offers = null; villagerData = data; }
    /** Nothing here changes the data by itself, so there is nothing to fix. */
    public void setVillagerDataFinalized(boolean finalized) {}
    public int getVillagerXp() { return villagerXp; }
    @SuppressWarnings("unchecked")
    @Override public Brain<Villager> getBrain() { return (Brain<Villager>) super.getBrain(); }

    /** The stand-in never restocks, so it has not restocked yet today. */
    public boolean canRestock() { return true; }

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

    /**
     * The brain in plain form. A sleeper wakes by day (clock 0 to 12000) or when its bed is gone. Awake, one without a
     * HOME claims the nearest free bed within 48 blocks (every 100 ticks); the activity is REST at night, WORK by day with
     * a job site and no breed target, else IDLE. Two holding BREED_TARGET on each other and able to breed walk together
     * and breed; at night one walks to its free HOME bed and sleeps in it; at work one walks to its job site, and a farmer
     * plants its seeds on empty farmland within 4 blocks. It follows WALK_TARGET and looks at LOOK_TARGET.
     */
    @Override protected void customServerAiStep(ServerLevel level) {
        Brain<Villager> brain = getBrain();
        boolean day = Math.floorMod(level.getDefaultClockTime(), 24000L) < 12000L;
        if (isSleeping() && (day || !(level.getBlockState(getSleepingPos().get()).getBlock() instanceof BedBlock))) stopSleeping();
        if (isSleeping()) return;
        BlockPos home = memoryHere(level, MemoryModuleType.HOME), job = memoryHere(level, MemoryModuleType.JOB_SITE);
        if (home == null && tickCount % 100 == 0) level.getPoiManager().take(poi -> poi.is(PoiTypes.HOME), (type, pos) -> true, blockPosition(), 48)
            .ifPresent(bed -> brain.setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed)));
        brain.setActiveActivityIfPossible(!day ? Activity.REST : job != null && !brain.hasMemoryValue(MemoryModuleType.BREED_TARGET) ? Activity.WORK : Activity.IDLE);
        BlockState bed = home == null ? null : level.getBlockState(home);
        if (brain.getMemory(MemoryModuleType.BREED_TARGET).orElse(null) instanceof Villager mate && mate.getBrain().getMemory(MemoryModuleType.BREED_TARGET).orElse(null) == this
                && canBreed() && mate.canBreed()) {
            if (distanceToSqr(mate) <= 4) breed(level, mate); else brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(mate, 0.5F, 1));
        } else if (!day && bed != null && bed.getBlock() instanceof BedBlock && !bed.getValue(BedBlock.OCCUPIED)) {
            if (distanceToSqr(Vec3.atBottomCenterOf(home)) <= 4) { brain.eraseMemory(MemoryModuleType.WALK_TARGET); getNavigation().stop(); startSleeping(home); return; }
            if (!brain.hasMemoryValue(MemoryModuleType.WALK_TARGET) && tickCount >= nextPath) brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(home, 0.5F, 2));
        } else if (brain.isActive(Activity.WORK)) {
            BlockPos farmland = tickCount % 20 == 0 && villagerData.profession().is(VillagerProfession.FARMER) ? plant(level) : null;
            if (farmland != null) brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(farmland, 0.5F, 1));
            else if (distanceToSqr(Vec3.atBottomCenterOf(job)) > 4 && !brain.hasMemoryValue(MemoryModuleType.WALK_TARGET) && tickCount >= nextPath) brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(job, 0.5F, 2));
        }
        walk(brain);
        brain.getMemory(MemoryModuleType.LOOK_TARGET).map(PositionTracker::currentPosition).ifPresent(look -> getLookControl().setLookAt(look.x, look.y, look.z));
    }

    private BlockPos memoryHere(ServerLevel level, MemoryModuleType<GlobalPos> type) { return getBrain().getMemory(type).filter(p -> p.dimension().equals(level.dimension())).map(GlobalPos::pos).orElse(null); }

    /**
     * Follows WALK_TARGET along a path to within one block less than close enough, planned anew when the target moves
     * farther than close enough from the path's target, or at most every 20 ticks when the path ended short. At the end
     * of a path within close enough across (half a block at 0) and 2 blocks up or down, the target is forgotten and the
     * villager sets itself no new one for 20 ticks.
     */
    private void walk(Brain<Villager> brain) {
        WalkTarget walk = brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null);
        if (walk == null) return;
        Vec3 to = walk.getTarget().currentPosition();
        BlockPos block = walk.getTarget().currentBlockPosition();
        int close = walk.getCloseEnoughDist();
        double dx = to.x - getX(), dz = to.z - getZ(), near = Math.max(close, 0.5);
        boolean done = getNavigation().isDone();
        if (done && dx * dx + dz * dz <= near * near && Math.abs(to.y - getY()) < 2) { brain.eraseMemory(MemoryModuleType.WALK_TARGET); nextPath = tickCount + 20; }
        else if (done ? tickCount >= nextPath : getNavigation().getPath().getTarget().distSqr(block) > close * close) {
            nextPath = tickCount + 20;
            getNavigation().moveTo(getNavigation().createPath(block, Math.max(close - 1, 0)), walk.getSpeedModifier());
        }
    }

    /**
     * A baby (age -24000) beside this parent, given the nearest free bed within 48 blocks as its HOME (no bed, no baby);
     * both parents eat 12 food points, rest 6000 ticks and forget each other.
     */
    private void breed(ServerLevel level, Villager mate) {
        BlockPos bed = level.getPoiManager().take(poi -> poi.is(PoiTypes.HOME), (type, pos) -> true, blockPosition(), 48).orElse(null);
        if (bed == null) return;
        Villager child = getBreedOffspring(level, mate);
        child.setAge(-24000);
        child.snapTo(getX(), getY(), getZ(), 0F, 0F);
        child.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed));
        level.addFreshEntity(child);
        for (Villager parent : List.of(this, mate)) {
            for (int i = 0; i < parent.getInventory().getContainerSize(); i++)
                for (ItemStack stack = parent.getInventory().getItem(i); parent.foodLevel < 12 && FOOD_POINTS.containsKey(stack.getItem()); stack.shrink(1)) parent.foodLevel += FOOD_POINTS.get(stack.getItem());
            parent.foodLevel -= 12;
            parent.setAge(6000);
            parent.getBrain().eraseMemory(MemoryModuleType.BREED_TARGET);
            parent.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
    }

    /** Plants the first plantable seed held on empty farmland within a block and a half; returns the nearest other one within 4 blocks, or null. */
    private BlockPos plant(ServerLevel level) {
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack seed = getInventory().getItem(i);
            if (!seed.is(ItemTags.VILLAGER_PLANTABLE_SEEDS) || !(seed.getItem() instanceof BlockItem crop)) continue;
            BlockPos nearest = null;
            for (int dx = -4; dx <= 4; dx++) for (int dy = -1; dy <= 1; dy++) for (int dz = -4; dz <= 4; dz++) {
                BlockPos p = blockPosition().offset(dx, dy, dz);
                if (!level.getBlockState(p).isAir() || !level.getBlockState(p.below()).is(Blocks.FARMLAND)) continue;
                if (distanceToSqr(Vec3.atBottomCenterOf(p)) <= 2.25) { level.setBlock(p, crop.getBlock().defaultBlockState(), 3); seed.shrink(1); return null; }
                if (nearest == null || p.distSqr(blockPosition()) < nearest.distSqr(blockPosition())) nearest = p;
            }
            return nearest;
        }
        return null;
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
