/*
 * Each tick, for every village, this code resolves the village's level and releases controlled
 * villagers that no longer qualify. On a timer it rebuilds a station catalog from villagers' job
 * sites and from cells of completed workshop and farm jobs. On decision ticks it gathers nearby
 * reachable stations for each eligible adult, and VillageRoutine chooses a visit that perform acts
 * out by walking, looking and, on pulses, swinging a display tool with a work sound. The catalogs,
 * scans and controls maps are keyed by village id or villager UUID, and release, end and close
 * undo walk and look memories and restore the hand item.
 */
package com.peldenor.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;

/** Drives bounded daytime station visits without placing, breaking, or taking blocks. */
public final class VillageWorkRoutine {
    /**
     * Persistent-data keys: TOOL holds the registry id of the display item and DROP the main-hand
     * drop chance it replaced, so recoverTool can undo both even after the entity is saved and
     * reloaded.
     */
    private static final String TOOL = "peldenor:routine_tool";
    private static final String DROP = "peldenor:routine_drop";
    private final VillageRoutine routine = new VillageRoutine();
    /**
     * Village id to at most 64 candidate station positions; only positions are kept, and the block
     * kind is read again from the world each decision.
     */
    private final Map<String, List<BlockPos>> catalogs = new HashMap<>();
    /**
     * Village id to the game tick at which its catalog is rebuilt next.
     */
    private final Map<String, Long> scans = new HashMap<>();
    /**
     * Villager UUID to the visit currently applied to it; the end and release paths remove
     * entries.
     */
    private final Map<UUID, VillageRoutine.Visit> controls = new HashMap<>();

    public void tick(MinecraftServer server, VillageConstruction engine, Predicate<Villager> available) {
        // The default membership test accepts every villager for every village.
        tick(server, engine, available, (npc, village) -> true);
    }

    public void tick(MinecraftServer server, VillageConstruction engine, Predicate<Villager> available,
                     BiPredicate<Villager, String> member) {
        tick(server, engine, available, member, VillageLoad.FULL);
    }

    public void tick(MinecraftServer server, VillageConstruction engine, Predicate<Villager> available,
                     BiPredicate<Villager, String> member, VillageLoad.Settings budget) {
        for (VillageConstruction.Village village : engine.villages()) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(village.world)));
            if (level == null) continue;
            // A paused budget counts as night, so the cleanup loop below releases every controlled
            // villager of this village.
            boolean day = workHours(level) && !budget.paused();
            // At load stage 0, daytime work runs only on every 10th game tick; at night this check
            // never skips, so releases happen at once.
            if (day && budget.stage() == 0 && level.getGameTime() % 10L != 0L) continue;
            // The entries are copied because release removes entries from controls during
            // iteration.
            for (Map.Entry<UUID, VillageRoutine.Visit> entry : List.copyOf(controls.entrySet())) {
                if (!entry.getValue().village().equals(village.id)) continue;
                Entity entity = level.getEntity(entry.getKey());
                if (entity instanceof Villager n) {
                    if (!day || !budget.allows(n.getUUID().toString())
                            || !member.test(n, village.id) || !eligible(n)
                            || !available.test(n)) release(n);
                } else {
                    // The entity is not in this level, so only the routine state and the control
                    // entry are dropped and no entity is touched.
                    routine.release(entry.getKey().toString());
                    controls.remove(entry.getKey());
                }
            }
            // Decisions run every decisionMillis / 50 ticks with a floor of 20; for example, 3000
            // ms gives one decision every 60 ticks, and 500 ms still gives 20.
            if (!day || budget.visualPercent() == 0
                    || level.getGameTime() % Math.max(20L, budget.decisionMillis() / 50L) != 0L
                    || village.founding()) continue;
            // Adults are counted in a 224-block square centred on the village, over the level's
            // full height.
            List<Villager> adults = level.getEntitiesOfClass(Villager.class,
                    new AABB(village.x - 112, level.getMinY(), village.z - 112,
                            village.x + 112, level.getMaxY(), village.z + 112),
                    n -> !(n instanceof GuardEntity) && n.isAlive() && !n.isBaby()
                            && member.test(n, village.id));
            // The catalog is rebuilt at the deadline, or at once when adults exist but the catalog
            // is empty.
            if (level.getGameTime() >= scans.getOrDefault(village.id, 0L)
                    || !adults.isEmpty() && catalogs.getOrDefault(village.id, List.of()).isEmpty()) {
                // A LinkedHashSet drops duplicate positions and keeps order, so villagers' job
                // sites come first and survive the 64-entry limit.
                LinkedHashSet<BlockPos> points = new LinkedHashSet<>();
                for (Villager n : adults) n.getBrain().getMemory(MemoryModuleType.JOB_SITE)
                        .filter(p -> p.dimension().equals(level.dimension())).ifPresent(p -> points.add(p.pos()));
                for (VillageConstruction.Job job : village.jobs) {
                    // Only completed jobs that are workshops or farms are scanned, since && binds
                    // tighter than ||.
                    if (!job.complete || !job.workshop && !job.farm) continue;
                    for (VillageConstruction.Cell cell : job.prefab.cells())
                        if (kind(cell.block()) != null) points.add(new BlockPos(job.origin.x() + cell.x(), job.origin.y() + cell.y(), job.origin.z() + cell.z()));
                }
                catalogs.put(village.id, points.stream().limit(64).toList());
                // The next rebuild is catalogMillis / 50 ticks ahead; for example, 30000 ms gives
                // 600 ticks.
                scans.put(village.id, level.getGameTime() + budget.catalogMillis() / 50L);
            }
            // Sorting by UUID gives a stable processing order on every decision tick.
            List<Villager> workers = adults.stream()
                    .filter(n -> budget.allows(n.getUUID().toString()) && eligible(n)
                            && available.test(n))
                    .sorted(Comparator.comparing(Entity::getUUID)).toList();
            for (Villager n : workers) {
                ArrayList<VillageRoutine.Station> stations = new ArrayList<>();
                BlockPos nativeJob = nativeJob(level, n);
                for (BlockPos target : catalogs.getOrDefault(village.id, List.of())) {
                    // A villager in its WORK activity with a job site in this dimension considers
                    // only that site.
                    if (nativeJob != null && !nativeJob.equals(target)) continue;
                    // 1024 is 32 squared, so only targets within 32 blocks of the villager,
                    // measured to the block's horizontal centre and in loaded chunks, are kept.
                    if (n.distanceToSqr(target.getX() + .5, target.getY(), target.getZ() + .5) > 1024
                            || !level.hasChunkAt(target)) continue;
                    // The kind is taken from the current block, so a block changed since the scan
                    // is dropped or reclassified.
                    VillageRoutine.Kind kind = kind(level.getBlockState(target).getBlock().toString());
                    if (kind == null) continue;
                    BlockPos standing = standing(level, n, target);
                    // The station id joins the world name and position, which keeps ids distinct
                    // across dimensions.
                    if (standing != null) stations.add(new VillageRoutine.Station(
                            village.world + "/" + target, kind, pos(target), pos(standing)));
                }
                String id = n.getUUID().toString();
                VillageRoutine.Visit old = controls.get(n.getUUID());
                // Game ticks are multiplied by 50 to give milliseconds; the routine also gets the
                // profession's preferred kind and the adult count.
                VillageRoutine.Visit visit = routine.choose(id, village.id, preferred(n),
                        adults.size(), stations, level.getGameTime() * 50L);
                // With no visit chosen, any previous visit is undone and control is dropped.
                if (visit == null) {
                    if (old != null) end(n, old);
                    controls.remove(n.getUUID());
                    continue;
                }
                // When the station changes, the old visit's memories and tool are undone before
                // the new one is applied.
                if (old != null && !old.equals(visit)) end(n, old);
                controls.put(n.getUUID(), visit);
                // The pulse flag decides whether this tick also shows the tool, swing and sound.
                perform(level, n, visit, routine.pulse(
                        id, level.getGameTime() * 50L, budget.gestureMillis()));
            }
        }
    }

    /**
     * A villager qualifies only when it is not a guard, alive, adult, has AI, and is not sleeping,
     * trading or recently hurt, and has no breed, attack or nearby hostile memory.
     */
    public static boolean eligible(Villager npc) {
        return !(npc instanceof GuardEntity) && npc.isAlive() && !npc.isBaby()
                && !npc.isNoAi() && !npc.isSleeping()
                && !npc.isTrading() && npc.hurtTime == 0
                && !npc.getBrain().hasMemoryValue(MemoryModuleType.BREED_TARGET)
                && !npc.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && !npc.getBrain().hasMemoryValue(MemoryModuleType.NEAREST_HOSTILE);
    }

    /**
     * Substrings are matched on the block's string form in order, so the first match wins and
     * anything unmatched gives null, which callers treat as no station.
     */
    public static VillageRoutine.Kind kind(String block) {
        if (block.contains("composter")) return VillageRoutine.Kind.FARM;
        if (block.contains("smithing_table") || block.contains("blast_furnace")
                || block.contains("grindstone")) return VillageRoutine.Kind.SMITH;
        if (block.contains("loom")) return VillageRoutine.Kind.WEAVE;
        if (block.contains("fence_gate")) return VillageRoutine.Kind.ANIMALS;
        if (List.of("stonecutter", "fletching_table", "cartography_table", "brewing_stand",
                "smoker", "barrel", "lectern").stream().anyMatch(block::contains))
            return VillageRoutine.Kind.PRODUCTION;
        return null;
    }

    /**
     * An unbound profession key falls back to "none", and professions not listed here map to
     * PRODUCTION.
     */
    private static VillageRoutine.Kind preferred(Villager npc) {
        return switch (npc.getVillagerData().profession().unwrapKey()
                .map(k -> k.identifier().getPath()).orElse("none")) {
            case "farmer" -> VillageRoutine.Kind.FARM;
            case "toolsmith", "weaponsmith", "armorer" -> VillageRoutine.Kind.SMITH;
            case "shepherd" -> VillageRoutine.Kind.WEAVE;
            case "butcher", "leatherworker" -> VillageRoutine.Kind.ANIMALS;
            case "none", "nitwit" -> null;
            default -> VillageRoutine.Kind.PRODUCTION;
        };
    }

    /**
     * The four horizontal neighbours are tried in order +x, -x, +z, -z, each from one below to one
     * above the target, and the first spot with two air, fluid-free blocks over a block with a
     * collision shape that the site guard does not block wins.
     */
    private static BlockPos standing(ServerLevel level, Villager npc, BlockPos target) {
        for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
            for (int y = -1; y <= 1; y++) {
                BlockPos p = target.offset(d[0], y, d[1]);
                if (level.hasChunkAt(p) && level.getBlockState(p).isAir()
                        && level.getBlockState(p.above()).isAir()
                        && level.getFluidState(p).isEmpty()
                        && level.getFluidState(p.above()).isEmpty()
                        && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()
                        && !VillageSiteGuard.pathSnapshot(npc)
                        .blocked(p.getX(), p.getY(), p.getZ())) return p;
            }
        }
        return null;
    }

    /**
     * Every call checks the station again; false means the visit cannot progress this tick, and
     * true means the villager is in place and looking at the target.
     */
    public static boolean perform(ServerLevel level, Villager npc,
                                  VillageRoutine.Visit visit, boolean pulse) {
        VillageRoutine.Station station = visit.station();
        BlockPos target = block(station.target());
        BlockPos p = block(station.standing());
        if (!eligible(npc) || !workHours(level) || !level.hasChunkAt(target)
                || kind(level.getBlockState(target).getBlock().toString()) != station.kind()
                || VillageSiteGuard.pathSnapshot(npc)
                .blocked(p.getX(), p.getY(), p.getZ())) return false;
        BlockPos nativeJob = nativeJob(level, npc);
        if (nativeJob != null) {
            // The villager's own AI walks it to its job site, so this only checks that it is
            // within 2.5 blocks (6.25 squared) of the target centre.
            if (!nativeJob.equals(target)
                    || npc.distanceToSqr(target.getX() + .5, target.getY(),
                    target.getZ() + .5) > 6.25) return false;
        } else {
            WalkTarget walking = npc.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElse(null);
            // A walk target pointing elsewhere belongs to other behaviour and is left alone.
            if (walking != null && !walking.getTarget().currentBlockPosition().equals(p)) return false;
            if (walking == null) npc.getBrain().setMemory(
                    MemoryModuleType.WALK_TARGET,
                    new WalkTarget(p, .5f, 0));
            // Arrival means within 1.2 blocks (1.44 squared) of the standing spot's centre;
            // navigation then stops so the villager stays put.
            if (npc.distanceToSqr(p.getX() + .5, p.getY(), p.getZ() + .5) > 1.44) return false;
            npc.getNavigation().stop();
        }
        npc.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(target));
        npc.getLookControl().setLookAt(target.getX() + .5, target.getY() + .5, target.getZ() + .5);
        // On non-pulse ticks the gaze is kept but no gesture is shown.
        if (!pulse) return true;
        showTool(npc, station.kind());
        npc.swingForAttack(InteractionHand.MAIN_HAND);
        SoundEvent sound = switch (station.kind()) {
            case SMITH -> SoundEvents.VILLAGER_WORK_TOOLSMITH;
            case WEAVE -> SoundEvents.VILLAGER_WORK_SHEPHERD;
            case FARM -> SoundEvents.VILLAGER_WORK_FARMER;
            case ANIMALS -> SoundEvents.VILLAGER_WORK_BUTCHER;
            case PRODUCTION -> SoundEvents.VILLAGER_WORK_MASON;
        };
        level.playSound(null, npc.blockPosition(), sound, SoundSource.NEUTRAL, .25f, 1f);
        return true;
    }

    private static void showTool(Villager npc, VillageRoutine.Kind kind) {
        // The tool is shown only with an empty hand and no tool already recorded, so held items
        // are never replaced. The old drop chance is saved and set to 0 so the display item does
        // not drop, and the tag marks it for recoverTool.
        if (npc.getPersistentData().contains(TOOL)) return;
        if (!npc.getMainHandItem().isEmpty()) return;
        Item item = switch (kind) {
            case SMITH -> Items.IRON_PICKAXE;
            case WEAVE -> Items.SHEARS;
            case FARM -> Items.WOODEN_HOE;
            case ANIMALS -> Items.WHEAT;
            case PRODUCTION -> Items.STICK;
        };
        npc.getPersistentData().putString(TOOL, BuiltInRegistries.ITEM.getKey(item).toString());
        npc.getPersistentData().putFloat(DROP, npc.getDropChances().byEquipment(EquipmentSlot.MAINHAND));
        ItemStack display = new ItemStack(item);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("peldenor_visual_tool", true);
        display.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        npc.setDropChance(EquipmentSlot.MAINHAND, 0f);
        npc.setItemSlot(EquipmentSlot.MAINHAND, display);
    }

    public static void recoverTool(Villager npc) {
        if (!npc.getPersistentData().contains(TOOL)) return;
        String id = npc.getPersistentData().getStringOr(TOOL, "");
        // The hand is cleared only if it still holds the recorded item with the marker tag, so an
        // item picked up since then is kept.
        if (BuiltInRegistries.ITEM.getKey(npc.getMainHandItem().getItem()).toString().equals(id)
                && npc.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .copyTag().getBooleanOr("peldenor_visual_tool", false))
            npc.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // The drop chance falls back to 0.085 when none was recorded.
        npc.setDropChance(EquipmentSlot.MAINHAND, npc.getPersistentData().getFloatOr(DROP, 0.085f));
        npc.getPersistentData().remove(TOOL);
        npc.getPersistentData().remove(DROP);
    }

    private static void end(Villager npc, VillageRoutine.Visit visit) {
        // Walk and look memories are erased only while they still point at this visit's spots, so
        // memories set by other behaviour survive.
        WalkTarget target = npc.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElse(null);
        if (target != null && target.getTarget().currentBlockPosition()
                .equals(block(visit.station().standing()))) {
            npc.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            npc.getNavigation().stop();
        }
        PositionTracker look = npc.getBrain().getMemory(MemoryModuleType.LOOK_TARGET).orElse(null);
        if (look != null && look.currentBlockPosition()
                .equals(block(visit.station().target())))
            npc.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        recoverTool(npc);
    }

    public void release(Villager npc) {
        routine.release(npc.getUUID().toString());
        VillageRoutine.Visit previous = controls.remove(npc.getUUID());
        // Without a visit, recoverTool still clears any recorded tool state.
        if (previous != null) end(npc, previous); else recoverTool(npc);
    }

    public void close(MinecraftServer server) {
        // Each controlled villager is released in the first level where it is found, and then all
        // state is cleared.
        for (UUID id : List.copyOf(controls.keySet()))
            for (ServerLevel level : server.getAllLevels())
                if (level.getEntity(id) instanceof Villager n) {
                    release(n); break;
                }
        routine.clear(); controls.clear(); catalogs.clear(); scans.clear();
    }

    public static boolean workHours(ServerLevel level) {
        // floorMod keeps the time in 0..23999 even for a negative clock, and work runs from 2000
        // to 8999.
        long time = Math.floorMod(level.getDefaultClockTime(), 24_000);
        return VillageGrowth.workDay(level) && time >= 2_000 && time < 9_000;
    }

    private static BlockPos nativeJob(ServerLevel level, Villager npc) {
        // A job site counts only while the brain's WORK activity is active and the site is in this
        // level's dimension.
        if (!npc.getBrain().isActive(Activity.WORK))
            return null;
        return npc.getBrain().getMemory(MemoryModuleType.JOB_SITE)
                .filter(p -> p.dimension().equals(level.dimension()))
                .map(GlobalPos::pos).orElse(null);
    }

    private static VillageConstruction.Pos pos(BlockPos p) {
        return new VillageConstruction.Pos(p.getX(), p.getY(), p.getZ());
    }

    private static BlockPos block(VillageConstruction.Pos p) {
        return new BlockPos(p.x(), p.y(), p.z());
    }
}
