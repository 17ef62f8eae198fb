/*
 * Runs villager-driven growth of villages on a Minecraft server. Each tick it samples server load,
 * links villagers to saved or generated villages, and counts usable beds. It then gives free
 * residents work: building houses, workshops, farms and founding settlements from vanilla village
 * structure templates, clearing trees and brush, linking houses to streets, extending roads and
 * taking down owned torches. Lasting plans are kept by VillageConstruction, VillagePaths,
 * VillageForestry and VillageFamilies in files beside the save path. This class keeps only
 * in-memory state: worker claims keyed by work key, work rhythms, cooldown ticks and courtships.
 * Workers are claimed through walk and freed through release. Any IOException or runtime failure
 * sets disabled, releases every claimed villager and stops all further work for this instance.
 * Port and RoadPort adapt the live level to the world interfaces that construction and road
 * planning query.
 */
package com.peldenor.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VillageGrowth {
    /**
     * A template loaded by load. plan holds the cells as block-state strings. blocks maps each
     * template-local position to its parsed state. data holds block-entity NBT with contents and
     * loot keys already stripped, and is empty for compact farms.
     */
    private record NativePrefab(VillageConstruction.Blueprint plan, Map<VillageConstruction.Pos, BlockState> blocks,
                                Map<VillageConstruction.Pos, CompoundTag> data) {}

    private final QuestLedger ledger;
    private final VillageConstruction construction;
    private final VillagePaths paths;
    private final VillageForestry forestry;
    private final VillageFamilies families;
    private final VillageWorkRoutine routines = new VillageWorkRoutine();
    /**
     * Set when the cosmetic routines throw. From then on they are skipped for the life of this
     * instance, while construction work goes on.
     */
    private boolean routinesFailed;
    private final VillageLoad load;
    /**
     * Gives the server's average tick cost in nanoseconds (getAverageTickTimeNanos by default). It
     * is fed to load.sample together with the nominal tick length.
     */
    private final ToDoubleFunction<MinecraftServer> tickCost;
    /**
     * Remembers that the previous tick ran under a load pause. suspendExtraWork therefore runs
     * once on entering the pause, and the cleanup runs once on leaving it.
     */
    private boolean loadPaused;
    /**
     * Wall-clock millisecond before which no new work pass runs when the load settings ask for
     * polling. It is reset to zero on leaving a pause so that work resumes at once.
     */
    private long nextLoadWork;
    /**
     * Replaced at the start of each work pass and shared by every plot search in that pass across
     * all villages. The total number of expensive plot previews per pass is therefore capped.
     */
    private VillageConstruction.PlotBudget plotBudget = new VillageConstruction.PlotBudget();
    /**
     * Used both to set and to recognise the load-pause status. Leaving the pause clears a
     * village's status only when it still holds exactly this text.
     */
    private static final String LOAD_PAUSE = "Pausa de expansão para reduzir a sobrecarga do mundo.";

    /**
     * Template cache keyed by template id, compact farm ids included. Entries are added on first
     * use and never evicted.
     */
    private final Map<String, NativePrefab> prefabs = new HashMap<>();
    /**
     * Work key to claimed villager. Keys take these forms: the bare village id for street work,
     * "<village>/house/x,y,z" for a job, "<village>/lamp/<uuid>" for torch removal, and
     * "<village>/return/<uuid>" for a homeward walk. One villager may appear under several keys.
     */
    private final Map<String, UUID> builders = new HashMap<>();
    /**
     * Work rhythm per work key. It is dropped on release, or when walk hands the key to a
     * different villager, so a new holder starts a fresh rhythm.
     */
    private final Map<String, VillageConstruction.WorkCycle> workCycles = new HashMap<>();
    /**
     * Probe counters per search key. They grow, so later searches try new positions, until a
     * finished house resets its village's counter.
     */
    private final Map<String, Integer> searches = new HashMap<>();
    /**
     * Village id to the game tick at which the next bed census may run. Removing an entry, or
     * clearing the map, forces a census on the next pass.
     */
    private final Map<String, Long> censuses = new HashMap<>();
    /**
     * Village id to the next game tick at which an idle village is processed. Villages with active
     * work skip this throttle.
     */
    private final Map<String, Long> maintenance = new HashMap<>();
    /**
     * Search key to the earliest game tick of the next plot search, set 5 ticks ahead. Keys are
     * the village id for ordinary plans, and the village id with "/center" or "/starter" for
     * founding plans.
     */
    private final Map<String, Long> plotSearchTicks = new HashMap<>();
    /**
     * Dimension id to the next game tick for a terrain-edit refresh. playerEdited removes the
     * entry so the next pass refreshes at once.
     */
    private final Map<String, Long> editScans = new HashMap<>();
    /**
     * Village id to its current road-extension task. The rhythm of that task lives inside the task
     * and is reset on release of the village-id key.
     */
    private final Map<String, VillageRoads.Task> streetTasks = new HashMap<>();
    /**
     * Village id to the next game tick at which a new road task may be searched for, 100 ticks
     * apart.
     */
    private final Map<String, Long> streetAudits = new HashMap<>();
    /**
     * A torch-removal assignment: a one-cell placeholder job that paces the rhythm, the torch
     * position, and the spot where the villager stands.
     */
    private record LampWork(VillageConstruction.Job job, VillageConstruction.Pos target,
                            VillageConstruction.Pos workplace) {}
    /**
     * Villager to its current torch-removal assignment. Each target in this map is skipped by the
     * other villagers.
     */
    private final Map<UUID, LampWork> lampWorkers = new HashMap<>();
    /**
     * Villager to the next game tick at which it may look for a new torch, 20 ticks apart.
     */
    private final Map<UUID, Long> lampTicks = new HashMap<>();
    /**
     * Cached street positions per village, refreshed by streets at most every 400 ticks unless
     * streetScans is cleared.
     */
    private final Map<String, List<VillageConstruction.Pos>> townStreets = new HashMap<>();
    private final Map<String, Long> streetScans = new HashMap<>();
    /**
     * Work key to the placeholder job that paces path laying. Its cursor is copied from the route
     * on each tick.
     */
    private final Map<String, VillageConstruction.Job> pathGestures = new HashMap<>();
    /**
     * Path key to the next game tick at which a missing or unsafe route may be searched for again,
     * 200 ticks apart.
     */
    private final Map<String, Long> pathRetries = new HashMap<>();
    /**
     * Path keys whose tree plan has already been checked in this session, so restoreTreePlan
     * examines each site at most once.
     */
    private final Set<String> checkedTreeSites = new HashSet<>();
    private final Map<String, VillageConstruction.Job> treeGestures = new HashMap<>();
    /**
     * Residents that strayed more than 154 blocks from their village on either axis. They are
     * excluded from work until they come back within 64 blocks of the centre.
     */
    private final Set<UUID> returningResidents = new HashSet<>();
    /**
     * Villagers found with no saved village within 150 blocks. workerFree excludes them until they
     * settle.
     */
    private final Set<UUID> settlers = new HashSet<>();
    /**
     * Where a settler was first seen standing and the game tick of that sighting. The time
     * restarts whenever it moves more than 4 blocks.
     */
    private record Isolation(VillageConstruction.Pos position, long since) {}
    private final Map<UUID, Isolation> isolation = new HashMap<>();
    private final Map<String, Long> discoveries = new HashMap<>();
    /**
     * A courtship between two villagers that lasts until the wall-clock millisecond until. holds
     * tells whether a villager is either partner.
     */
    private record Courtship(UUID first, UUID second, long until) {
        boolean holds(UUID npc) { return first.equals(npc) || second.equals(npc); }
    }
    /**
     * Village id to its single active courtship.
     */
    private final Map<String, Courtship> courtships = new HashMap<>();
    /**
     * Set after any failure to persist. tick then returns at once, and foundingRequest answers
     * null.
     */
    private boolean disabled;

    public VillageGrowth(QuestLedger ledger, Path save) throws IOException {
        this(ledger, save, new VillageLoad());
    }

    public VillageGrowth(QuestLedger ledger, Path save, VillageLoad load) throws IOException {
        this(ledger, save, load, MinecraftServer::getAverageTickTimeNanos);
    }

    /**
     * The load monitor and tick-cost function must not be null. The persistent stores are opened
     * here, so an IOException from any of them prevents construction.
     */
    public VillageGrowth(QuestLedger ledger, Path save, VillageLoad load,
                         ToDoubleFunction<MinecraftServer> tickCost) throws IOException {
        this.load = Objects.requireNonNull(load);
        this.tickCost = Objects.requireNonNull(tickCost);
        // The side files are named after the save file. For example, a save "villages.json" gives
        // "villages.json.access.json" for paths, "villages.json.trees.json" for forestry and
        // "villages.json.families.json" for families, all in the same directory.
        this.ledger = ledger; construction = new VillageConstruction(save); paths = new VillagePaths(save.resolveSibling(save.getFileName() + ".access.json"));
        forestry = new VillageForestry(save.resolveSibling(save.getFileName() + ".trees.json")); families = new VillageFamilies(save.resolveSibling(save.getFileName() + ".families.json"));
    }

    /**
     * Records player-changed blocks so construction leaves them alone. A persistence failure
     * disables all village work, because protection can no longer be guaranteed.
     */
    public void playerEdited(ServerLevel world, Collection<BlockPos> blocks) {
        try {
            String dimension = world.dimension().identifier().toString();
            construction.playerEdited(dimension, blocks.stream().map(p -> new VillageConstruction.Pos(p.getX(), p.getY(), p.getZ())).toList());
            // Removing the throttle makes the next tick rescan terrain edits in this dimension
            // instead of waiting up to 20 ticks.
            editScans.remove(dimension);
        } catch (IOException failure) {
            disabled = true;
            LogUtils.getLogger().error("Player edit protection could not be saved; village work paused", failure);
        }
    }

    /**
     * Clearing every census deadline makes each village recount its beds on its next pass.
     */
    public void censusChanged() { censuses.clear(); }

    /** Records the villager as a resident of the native village it stands in, or of a nearby saved village. */
    public void bind(Villager npc) throws IOException {
        if (!(npc.level() instanceof ServerLevel level)) return;
        var start = level.structureManager().getStructureWithPieceAt(npc.blockPosition(), StructureTags.VILLAGE);
        // Outside a generated village, the villager joins the nearest saved village in its
        // dimension whose centre lies within 112 blocks horizontally. The ledger is written only
        // when this changes its residence.
        if (!start.isValid()) {
            var nearest = ledger.villages().stream()
                    .filter(v -> v.dimension.equals(level.dimension().identifier().toString())
                            && (v.x - npc.getX()) * (v.x - npc.getX()) + (v.z - npc.getZ()) * (v.z - npc.getZ()) <= 112D * 112D)
                    .min(Comparator.comparingDouble(v -> (v.x - npc.getX()) * (v.x - npc.getX())
                            + (v.z - npc.getZ()) * (v.z - npc.getZ())))
                    .orElse(null);
            if (nearest != null && !nearest.id.equals(ledger.residence(QuestController.npcId(npc))))
                ledger.transaction(() -> { ledger.resident(QuestController.npcId(npc), nearest.id,
                        nearest.dimension, nearest.style, nearest.x, nearest.z); return true; });
            return;
        }
        Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(start.getStructure());
        // Only vanilla structures whose path starts with "village_" are accepted, and only the
        // five styles listed next.
        if (id == null || !id.getNamespace().equals("minecraft") || !id.getPath().startsWith("village_")) return;
        String style = id.getPath().substring("village_".length());
        if (!Set.of("plains", "desert", "savanna", "taiga", "snowy").contains(style)) return;
        String dimension = level.dimension().identifier().toString();
        // The id combines the dimension with the packed chunk position of the structure start.
        // Every villager of one generated village therefore gets the same id, in the same form
        // that nearNativeVillage builds.
        String village = dimension + "/village/" + start.getChunkPos().pack();
        if (village.equals(ledger.residence(QuestController.npcId(npc)))) return;
        var box = start.getBoundingBox();
        // The village centre is the integer midpoint of the structure's bounding box, for example
        // x from 96 to 143 gives 119.
        ledger.transaction(() -> { ledger.resident(QuestController.npcId(npc), village, dimension, style,
                (box.minX() + box.maxX()) / 2, (box.minZ() + box.maxZ()) / 2); return true; });
    }

    public void tick(MinecraftServer server, Predicate<Villager> available) {
        tick(server, available, available);
    }

    /**
     * available gates work and discover additionally gates settler discovery. The two-argument
     * form passes the same predicate for both.
     */
    public void tick(MinecraftServer server, Predicate<Villager> available,
                     Predicate<Villager> discover) {
        if (disabled) return;
        // Called both here and at the end of the finally block, so the site guard reflects
        // construction state before and after this tick's changes.
        VillageSiteGuard.refresh(construction, server);
        // Load pacing uses a monotonic wall clock in milliseconds, not game time, so pauses keep
        // measuring real time even when ticks slow down.
        long frameMillis = System.nanoTime() / 1_000_000L;
        // Load is sampled only when the monitor says a sample is due. The settings read next can
        // change only after a sample.
        if (load.due(frameMillis)) load.sample(tickCost.applyAsDouble(server),
                server.tickRateManager().nanosecondsPerTick(), frameMillis);
        VillageLoad.Settings budget = load.settings();
        try {
            // Under a load pause no work runs at all. The first paused tick releases every worker.
            // Each village shows the night-pause status if its dimension is in night, or the
            // load-pause text otherwise. The finally block still runs routines and flushes status.
            if (budget.paused()) {
                if (!loadPaused) suspendExtraWork(server);
                loadPaused = true;
                for (var v : construction.villages()) {
                    ServerLevel world = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                            Identifier.parse(v.world)));
                    construction.status(v, world != null && !workDay(world)
                            ? "Pausa noturna; a obra retoma durante o dia."
                            : LOAD_PAUSE);
                }
                return;
            }
            // On the first tick after a pause, rhythms restart, the next pass is allowed at once,
            // and only statuses still showing the load-pause text are cleared.
            if (loadPaused) {
                workCycles.clear();
                nextLoadWork = 0L;
                loadPaused = false;
                for (var v : construction.villages())
                    if (LOAD_PAUSE.equals(v.waiting)) construction.status(v, "");
            }
            // Between polls only night handling runs, so workers in villages that have entered
            // night are freed promptly. A poll interval of zero makes every tick a work pass.
            if (budget.workPollMillis() > 0L && frameMillis < nextLoadWork) {
                for (var v : construction.villages()) {
                    ServerLevel world = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                            Identifier.parse(v.world)));
                    if (world != null && !workDay(world)) {
                        pauseNightWorkers(world, v);
                        construction.status(v, "Pausa noturna; a obra retoma durante o dia.");
                    }
                }
                return;
            }
            nextLoadWork = frameMillis + budget.workPollMillis();
            // A fresh budget per pass caps the plot previews across all villages in this pass.
            plotBudget = new VillageConstruction.PlotBudget();
            // Births are checked once every 20 game ticks per level. Any birth forces every
            // village to recount beds.
            for (ServerLevel level : server.getAllLevels())
                if (level.getGameTime() % 20L == 0L
                        && VillageBirths.tick(level, construction, ledger, families) > 0)
                    censuses.clear();
            // Settler discovery requires both predicates, while building work below uses only
            // available.
            discoverSettlers(server, n -> available.test(n) && discover.test(n));
            for (var saved : ledger.villages()) {
                ServerLevel world = null;
                // The level is matched by the dimension id string stored with the saved village.
                // Villages whose dimension is not loaded are skipped.
                for (ServerLevel candidate : server.getAllLevels())
                    if (candidate.dimension().identifier().toString().equals(saved.dimension)) {
                        world = candidate;
                        break;
                    }
                if (world == null) continue;
                // Terrain edits are rescanned at most once per 20 game ticks per dimension, shared
                // by all villages in it.
                if (world.getGameTime() >= editScans.getOrDefault(saved.dimension, 0L)) {
                    VillageTerrainEdits.refresh(world, construction);
                    editScans.put(saved.dimension, world.getGameTime() + 20L);
                }
                // observe returns the construction record for this ledger village and may create
                // it. Lighting is then reset to not required and the limit to 3, on every pass.
                var v = construction.observe(saved.id, saved.style, saved.dimension, saved.x,
                        saved.z, saved.prosperity);
                construction.lightingRequired(v, false); construction.buildingLimit(v, 3);
                // At night the village's workers are freed and no further work or census runs for
                // it this pass.
                if (!workDay(world)) {
                    pauseNightWorkers(world, v); construction.status(v, "Pausa noturna; a obra retoma durante o dia.");
                    continue;
                }
                if ("Pausa noturna; a obra retoma durante o dia.".equals(v.waiting))
                    construction.status(v, "");
                // A village with no active job, no house path in progress and no pending forestry
                // is processed at most once per 20 game ticks.
                if (v.active() == null && pathGestures.keySet().stream().noneMatch(key -> key.startsWith(v.id + "/house/"))
                        && forestry.pending(v.id, v.world) == null) {
                    if (world.getGameTime() < maintenance.getOrDefault(v.id, 0L)) continue;
                    maintenance.put(v.id, world.getGameTime() + 20L);
                }
                // Candidates are living non-guard villagers in a 224-block square around the
                // centre. bind may move any of them to another village, so the following filter
                // checks residence afterwards.
                List<Villager> residents = world.getEntitiesOfClass(Villager.class,
                        new AABB(v.x - 112, world.getMinY(), v.z - 112, v.x + 112, world.getMaxY(), v.z + 112),
                        npc -> !(npc instanceof GuardEntity) && npc.isAlive());
                for (Villager npc : residents) bind(npc);
                Set<String> identities = ledger.residentIds(v.id);
                LinkedHashMap<UUID, Villager> loadedResidents = new LinkedHashMap<>();
                for (Villager npc : residents)
                    if (v.id.equals(ledger.residence(QuestController.npcId(npc)))) loadedResidents.put(npc.getUUID(), npc);
                // Registered residents that are loaded anywhere in the level are added by UUID.
                // Those outside the square still count and can be sent home. The LinkedHashMap
                // keeps one entry per UUID, with square members first.
                for (String identity : identities)
                    if (world.getEntity(UUID.fromString(identity)) instanceof Villager npc
                            && !(npc instanceof GuardEntity) && npc.isAlive())
                        loadedResidents.put(npc.getUUID(), npc);
                residents = new ArrayList<>(loadedResidents.values());
                // spare is the larger bed count of the style's small houses 1 and 2. If neither
                // has a bed, the village waits and no new deadline is stored, so the check repeats
                // next pass.
                if (world.getGameTime() >= censuses.getOrDefault(v.id, 0L)) {
                    int spare = 0;
                    for (int variant = 1; variant <= 2; variant++)
                        spare = Math.max(spare, bedCount(cachedPrefab(world, "minecraft:village/" + v.style
                                + "/houses/" + v.style + "_small_house_" + variant)));
                    if (spare < 1) { construction.status(v, "Aguardando uma casa nativa com cama utilizável."); continue; }
                    // The census passes the resident count, counted beds, beds per new house and
                    // whether all chunks in range were loaded. The next census comes 400 game
                    // ticks later unless something clears it sooner.
                    BedCensus census = countBeds(world, v);
                    construction.housing(v, identities.size(), census.beds, spare, census.loaded);
                    censuses.put(v.id, world.getGameTime() + 400L);
                }
                // Residents far from home are sent back first, so the work steps below see them as
                // busy.
                returnResidents(world, v, residents, available);
                for (Villager resident : residents)
                    if (available.test(resident)) {
                        VillageFarming.supply(world, resident, construction, v);
                        // A resident that farming has taken over loses any torch assignment and
                        // every construction claim.
                        if (VillageFarming.working(world, resident, construction)) {
                            lampWorkers.remove(resident.getUUID());
                            releaseWorker(world, resident.getUUID());
                        }
                    }
                // A village still being founded runs only the founding steps. Courtship and
                // ordinary building wait until founding ends.
                if (v.founding()) { workFounding(world, v, residents, available); continue; }
                supportPopulation(world, v, residents, available, System.currentTimeMillis());
                workVillage(world, v, residents, available);
            }
        } catch (IOException | RuntimeException failure) {
            disabled = true; close(server);
            LogUtils.getLogger().error("Village construction paused to preserve the world", failure);
        } finally {
            // Cosmetic routines receive only villagers that no work key holds and that pass
            // workerFree, and they match residence through the ledger.
            if (!disabled && !routinesFailed) {
                try {
                    // The same load settings are passed so the routines can follow the current
                    // budget, even on a paused or skipped pass.
                    routines.tick(server, construction,
                            n -> !builders.containsValue(n.getUUID()) && workerFree(n, available),
                            (n, id) -> id.equals(ledger.residence(QuestController.npcId(n))), budget);
                } catch (RuntimeException failure) {
                    routinesFailed = true;
                    routines.close(server);
                    LogUtils.getLogger().error("Cosmetic work routines paused", failure);
                }
            }
            // Status changes collected during the tick are persisted once here. A failure disables
            // growth like any other persistence error.
            try { construction.flushStatus(); }
            catch (IOException failure) {
                disabled = true; close(server);
                LogUtils.getLogger().error("Village status persistence unavailable; work paused", failure);
            }
            VillageSiteGuard.refresh(construction, server);
        }
    }

    /**
     * Frees every claim that belongs to the village: the bare id used by street work and every key
     * under "<id>/". The keys are copied first because release removes entries from builders.
     */
    private void pauseNightWorkers(ServerLevel world, VillageConstruction.Village v) {
        for (String key : List.copyOf(builders.keySet())) {
            if (!key.equals(v.id) && !key.startsWith(v.id + "/")) continue;
            UUID worker = builders.get(key); returningResidents.remove(worker);
            lampWorkers.remove(worker); release(world, key);
        }
    }

    /**
     * Entering a load pause frees all claims. Street tasks are kept but their rhythms restart, so
     * work resumes at the beginning of a gesture.
     */
    private void suspendExtraWork(MinecraftServer server) {
        // builders does not record a dimension, so each worker is released in every level.
        // releaseEntity does nothing where the UUID is not a loaded villager.
        for (ServerLevel world : server.getAllLevels())
            for (UUID worker : builders.values()) releaseEntity(world, worker);
        builders.clear();
        workCycles.clear();
        lampWorkers.clear();
        returningResidents.clear();
        for (var task : streetTasks.values()) task.rhythm.reset();
    }

    /**
     * Builds the claim key of a job from its origin, for example "<village>/house/10,64,-5". The
     * same origin gives a different key in pathKey, which uses no "/house/" segment.
     */
    private static String workerKey(VillageConstruction.Village v, VillageConstruction.Job job) {
        return v.id + "/house/" + job.origin.x() + "," + job.origin.y() + "," + job.origin.z();
    }

    /**
     * A worker must be a living adult with AI that is awake, available, and not farming, settling,
     * courting, heading home or holding a breed target.
     */
    private boolean workerFree(Villager n, Predicate<Villager> available) {
        return !n.isBaby() && n.isAlive() && available.test(n) && !n.isNoAi() && !n.isSleeping() && !VillageFarming.working(
                (ServerLevel) n.level(), n, construction) && !settlers.contains(n.getUUID()) && !familyBusy(n.getUUID())
                && !returningResidents.contains(n.getUUID()) && !n.getBrain().hasMemoryValue(MemoryModuleType.BREED_TARGET);
    }

    /**
     * Work runs in the first half of each 24000-tick day, with the window 0 to 12000 passed to
     * VillageConstruction.workDay.
     */
    public static boolean workDay(ServerLevel world) {
        return VillageConstruction.workDay(world.getDefaultClockTime(), 24_000L, 0L, 12_000L);
    }

    /**
     * Each dimension is examined at most once per 100 game ticks. Living adult non-guard villagers
     * are linked to a village where possible. The rest become settlers that may ask to found one.
     */
    private void discoverSettlers(MinecraftServer server, Predicate<Villager> available) throws IOException {
        for (ServerLevel world : server.getAllLevels()) {
            String dimension = world.dimension().identifier().toString();
            long now = world.getGameTime();
            if (now < discoveries.getOrDefault(dimension, 0L)) continue;
            discoveries.put(dimension, now + 100L);
            for (Entity entity : world.getAllEntities()) {
                // The villager is first bound, which may link it to a generated or nearby saved
                // village before the 150-block search below.
                if (!(entity instanceof Villager npc) || npc instanceof GuardEntity || !npc.isAlive()
                        || npc.isBaby()) continue;
                bind(npc);
                // Looks for the nearest saved village in this dimension within 150 blocks.
                QuestLedger.Village near = ledger.villages().stream()
                        .filter(v -> v.dimension.equals(dimension)
                                && VillageConstruction.near(npc.getX(), npc.getZ(), v.x, v.z, 150))
                        .min(Comparator.comparingDouble(v -> npc.distanceToSqr(v.x, npc.getY(), v.z)))
                        .orElse(null);
                // With no saved village near, a construction record in range (such as a settlement
                // being founded) is used. The villager is registered there and the ledger entry is
                // read back.
                if (near == null) {
                    VillageConstruction.Village seed = construction.villages().stream()
                            .filter(v -> v.world.equals(dimension)
                                    && VillageConstruction.near(npc.getX(), npc.getZ(), v.x, v.z, 150))
                            .findFirst().orElse(null);
                    if (seed != null) {
                        ledger.transaction(() -> { ledger.resident(QuestController.npcId(npc),
                                seed.id, dimension, seed.style, seed.x, seed.z); return true; });
                        near = ledger.village(seed.id);
                    }
                }
                // A linked villager stops being a settler and its isolation and homeward state are
                // cleared.
                if (near != null) {
                    QuestLedger.Village home = near;
                    if (!home.id.equals(ledger.residence(QuestController.npcId(npc))))
                        ledger.transaction(() -> { ledger.resident(QuestController.npcId(npc),
                                home.id, dimension, home.style, home.x, home.z); return true; });
                    settlers.remove(npc.getUUID()); isolation.remove(npc.getUUID());
                    returningResidents.remove(npc.getUUID()); continue;
                }
                // Only overworld settlers that are awake, free, not riding and available during
                // the work day may go on to request a foundation.
                settlers.add(npc.getUUID()); returningResidents.remove(npc.getUUID());
                if (npc.isNoAi() || npc.isSleeping() || npc.isPassenger() || !available.test(npc) || !workDay(world)
                        || !world.dimension().equals(Level.OVERWORLD)) continue;
                // A generated village nearby cancels founding. nearNativeVillage may already have
                // registered the villager there.
                if (nearNativeVillage(world, npc)) { isolation.remove(npc.getUUID()); continue; }
                var p = new VillageConstruction.Pos(npc.getBlockX(), npc.getBlockY(), npc.getBlockZ());
                // The settler must stay within 4 blocks of its first sighting for 100 game ticks.
                // For example, if first seen at tick 1000, the next scan at tick 1100 gives 100,
                // which is not below 100, so it asks. Moving further restarts the timer.
                Isolation previous = isolation.get(npc.getUUID());
                if (previous == null || !VillageConstruction.near(p.x(), p.z(), previous.position.x(),
                        previous.position.z(), 4)) { isolation.put(npc.getUUID(), new Isolation(p, now)); continue; }
                if (now - previous.since < 100L) continue;
                var request = construction.requestFoundation(QuestController.npcId(npc), dimension,
                        p, world.getDefaultClockTime());
                // Only a request already answered yes founds a settlement here. Pending requests
                // wait for answerFoundation.
                if (request != null && request.decision() == VillageConstruction.FoundingDecision.YES)
                    establishFoundation(world, npc, request);
            }
        }
    }

    /**
     * Creates or resumes a settlement at the request position and makes the villager its founder
     * and first resident.
     */
    private void establishFoundation(ServerLevel world, Villager npc,
                                     VillageConstruction.FoundingRequest request) throws IOException {
        String dimension = world.dimension().identifier().toString();
        VillageConstruction.Pos p = request.position();
        var type = npc.getVillagerData().type();
        String style = BuiltInRegistries.VILLAGER_TYPE.getKey(type.value()).getPath();
        // The villager's type path picks the style. Unknown types fall back to plains, and the
        // type "snow" maps to the template folder "snowy".
        if (!Set.of("plains", "desert", "savanna", "taiga", "snow").contains(style)) style = "plains";
        if (style.equals("snow")) style = "snowy";
        // One settlement per founder, keyed by the villager's UUID. The plains centre uses meeting
        // point 2 and the other styles meeting point 1.
        String id = dimension + "/settlement/" + npc.getUUID();
        String center = "minecraft:village/" + style + "/town_centers/" + style + "_meeting_point_"
                + (style.equals("plains") ? 2 : 1);
        NativePrefab plaza = prefabs.computeIfAbsent(center, key -> load(world, key));
        // The plaza is centred on the request position. For example, a 9 by 9 centre at (100, 64,
        // 200) gives origin (96, 64, 196), because 9 / 2 is 4.
        VillageConstruction.Pos origin = p.add(-plaza.plan.width() / 2, 0, -plaza.plan.depth() / 2);
        var village = construction.observe(id, style, dimension, p.x(), p.z(), 0);
        // found runs only while the settlement has no founding stage, so a repeated call does not
        // restart founding.
        if (village.foundingStage == VillageConstruction.FoundingStage.NONE)
            construction.found(village, QuestController.npcId(npc), center, origin);
        String culture = style;
        // culture is an effectively final copy of style for use inside the lambda.
        ledger.transaction(() -> { ledger.resident(QuestController.npcId(npc), id, dimension, culture,
                p.x(), p.z()); return true; });
        // Erasing home, job site and meeting point memories detaches the founder from points of
        // interest of any previous village.
        npc.getBrain().eraseMemory(MemoryModuleType.HOME);
        npc.getBrain().eraseMemory(MemoryModuleType.JOB_SITE);
        npc.getBrain().eraseMemory(MemoryModuleType.MEETING_POINT);
        releaseWorker(world, npc.getUUID()); settlers.remove(npc.getUUID());
        isolation.remove(npc.getUUID()); censuses.clear();
    }

    /**
     * Returns the pending request only when the villager stands within 4 blocks of its position
     * and the site is not denied. It returns null when growth is disabled, at night, off the
     * server, or when no such request exists.
     */
    public VillageConstruction.FoundingRequest foundingRequest(Villager npc) {
        if (disabled || !(npc.level() instanceof ServerLevel world) || !workDay(world)) return null;
        var r = construction.foundationRequest(QuestController.npcId(npc), world.dimension().identifier().toString());
        // A request already answered, or one whose site has been denied, is not offered again.
        return r != null && r.decision() == VillageConstruction.FoundingDecision.PENDING
                && VillageConstruction.near(npc.getX(), npc.getZ(), r.position().x(), r.position().z(), 4)
                && !construction.foundationDenied(r.world(), r.position()) ? r : null;
    }

    /**
     * Applies a player's answer only if the request still matches what foundingRequest returns
     * now. Returns whether construction saved the answer.
     */
    public boolean answerFoundation(Villager npc, VillageConstruction.FoundingRequest request,
                                    VillageConstruction.FoundingDecision answer) throws IOException {
        if (!(npc.level() instanceof ServerLevel world) || !npc.isAlive() || npc.isBaby()
                || !request.equals(foundingRequest(npc))) return false;
        // The answer is refused if a saved village lies within 150 blocks or a generated village
        // is near, as these may have appeared since the request.
        if (ledger.villages().stream().anyMatch(v -> v.dimension.equals(request.world())
                && VillageConstruction.near(npc.getX(), npc.getZ(), v.x, v.z, 150))
                || nearNativeVillage(world, npc)) return false;
        boolean saved = construction.answerFoundation(request, answer,
                world.getDefaultClockTime(), 24_000L);
        // The request is read again after saving, so establishFoundation sees the stored decision
        // and position.
        if (saved && answer == VillageConstruction.FoundingDecision.YES)
            establishFoundation(world, npc, construction.foundationRequest(request.founder(), request.world()));
        return saved;
    }

    /** True when a native village start lies near the villager; a loaded one also becomes its residence. */
    private boolean nearNativeVillage(ServerLevel world, Villager npc) throws IOException {
        var registry = world.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Set<Long> checked = new HashSet<>();
        int radius = 150;
        for (int x = (npc.getBlockX() - radius) >> 4; x <= (npc.getBlockX() + radius) >> 4; x++)
            for (int z = (npc.getBlockZ() - radius) >> 4; z <= (npc.getBlockZ() + radius) >> 4; z++) {
                LevelChunk chunk = world.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                // Each chunk lists the structure starts that reach it. Only vanilla "village_"
                // structures are considered.
                for (var entry : chunk.getAllReferences().entrySet()) {
                    Identifier key = registry.getKey(entry.getKey());
                    if (key == null || !key.getNamespace().equals("minecraft")
                            || !key.getPath().startsWith("village_")) continue;
                    for (long packed : entry.getValue()) {
                        // A start referenced from several chunks is examined once.
                        if (!checked.add(packed)) continue;
                        var startPos = ChunkPos.unpack(packed);
                        LevelChunk startChunk = world.getChunkSource().getChunkNow(startPos.x(), startPos.z());
                        var start = startChunk == null ? null : startChunk.getAllStarts().get(entry.getKey());
                        // With the start loaded, its bounding-box centre must lie within the
                        // radius. A valid start that is too far is skipped so others can still
                        // match.
                        if (start != null && start.isValid()) {
                            var box = start.getBoundingBox();
                            int cx = (box.minX() + box.maxX()) / 2, cz = (box.minZ() + box.maxZ()) / 2;
                            if (!VillageConstruction.near(npc.getX(), npc.getZ(), cx, cz, radius)) continue;
                            String dimension = world.dimension().identifier().toString();
                            // The style is the rest of the structure path after "village_", which
                            // is 8 characters.
                            String id = dimension + "/village/" + packed, style = key.getPath().substring(8);
                            ledger.transaction(() -> { ledger.resident(QuestController.npcId(npc), id,
                                    dimension, style, cx, cz); return true; });
                            return true;
                        }
                        // If the start's chunk is not loaded, lying within 182 blocks of that
                        // chunk's middle counts as near, without registering residence.
                        if (VillageConstruction.near(npc.getX(), npc.getZ(), startPos.getMiddleBlockX(),
                                startPos.getMiddleBlockZ(), radius + 32)) return true;
                    }
                }
            }
        return false;
    }

    /**
     * Founding uses the first free resident. An unfinished job is worked first, and otherwise the
     * current founding stage decides the next step.
     */
    private void workFounding(ServerLevel world, VillageConstruction.Village v, List<Villager> residents,
                              Predicate<Villager> available) throws IOException {
        var worker = residents.stream().filter(n -> workerFree(n, available)).findFirst().orElse(null);
        if (worker == null) { construction.status(v, "Aguardando um fundador livre para preparar a nova vila."); return; }
        VillageConstruction.Job job = v.active();
        if (job != null) { workHouse(world, v, job, worker); return; }
        switch (v.foundingStage) {
            // The starter house stage ends when starterReady accepts the beds in completed
            // non-civic jobs. Until then a medium house with at least two beds is planned.
            case HOUSE -> {
                int capacity = v.jobs.stream().filter(j -> !j.civic && j.complete)
                        .mapToInt(j -> bedCount(cachedPrefab(world, j.prefab.id()))).sum();
                // Returning here ends the step, and construction decides whether to advance the
                // stage.
                if (construction.starterReady(v, capacity)) return;
                String id = "minecraft:village/" + v.style + "/houses/" + v.style + "_medium_house_1";
                var prefab = prefabs.computeIfAbsent(id, key -> load(world, key));
                if (bedCount(prefab) < 2) { construction.status(v, "Aguardando um prefab nativo completo com duas camas."); return; }
                planFounding(world, v, prefab, false);
            }
            case COMPANION -> arriveCompanion(world, v, residents, worker);
            // When the centre is ready, cached streets and the census are cleared so the finished
            // plaza and its beds are seen on the next pass.
            case CENTER -> {
                if (construction.centerReady(v)) { streetScans.remove(v.id); censuses.remove(v.id); return; }
                planFounding(world, v, prefabs.computeIfAbsent(v.centerPrefab, key -> load(world, key)), true);
            }
            default -> {}
        }
    }

    /**
     * Searches for a founding plot. Returns true when a job was planned and its vegetation
     * reserved. Each search key is throttled to one search per 5 game ticks and shares the pass's
     * plot budget.
     */
    private boolean planFounding(ServerLevel world, VillageConstruction.Village v,
                                 NativePrefab prefab, boolean civic) throws IOException {
        String searchKey = v.id + (civic ? "/center" : "/starter");
        // A false return without a status change means the budget or throttle held the search
        // back.
        if (!plotBudget.available() || world.getGameTime() < plotSearchTicks.getOrDefault(searchKey, 0L))
            return false;
        plotSearchTicks.put(searchKey, world.getGameTime() + 5L);
        var treeWorld = new VillageTreeWorld(world, construction, p -> treeAllowed(v, null, p));
        var treeView = new VillageTreeWorld.View(treeWorld);
        NativePrefab center = prefabs.computeIfAbsent(v.centerPrefab, key -> load(world, key));
        // At most 64 probes per call. Probe indices come from a persistent counter, so a later
        // call continues where this one stopped instead of retrying the same spots.
        for (int attempt = 0; attempt < 64 && plotBudget.available(); attempt++) {
            // merge returns the counter after adding 1, so subtracting 1 gives a zero-based index.
            // The first call yields 0, 1, 2 and so on.
            int index = searches.merge(searchKey, 1, Integer::sum) - 1;
            var origin = civic ? VillageConstruction.centerProbe(v, index) : VillageConstruction.foundingProbe(
                    v, prefab.plan, center.plan.width(), center.plan.depth(), index);
            // Overlapping or unloaded probes are rejected before they spend budget. next is
            // charged only before the costly ground preview.
            if (origin == null || construction.overlaps(v, prefab.plan, origin)
                    || !world.hasChunkAt(pos(origin))) continue;
            if (!plotBudget.next()) break;
            var ground = new VillageConstruction.Pos(origin.x(), treeWorld.groundHeight(origin.x(), origin.z()), origin.z());
            // The preview fits the plan to the ground as seen with planned tree removals
            // projected. Plots that cross reserved paths are rejected.
            var preview = construction.previewAtGround(v, prefab.plan, ground,
                    p -> treeView.project(new Port(world, prefab, p, construction)));
            if (preview == null || paths.conflictsWithPlot(v.world, preview)) continue;
            origin = preview.origin;
            var port = treeView.project(new Port(world, prefab, origin, construction));
            // A null tree or plant list rejects the plot.
            List<VillageForestry.Tree> trees = treeView.needed(treeVolume(preview), null);
            List<VillageForestry.Cut> plants = treeView.plants(treeVolume(preview), null);
            if (trees == null || plants == null
                    || !construction.planFounding(v, prefab.plan, origin, port, civic, preview.groundOffset)) continue;
            // A successful plan appends the new job, so the last job is the one just planned.
            VillageConstruction.Job job = v.jobs.getLast();
            String site = pathKey(v, job);
            // The vegetation reservation uses the job's path key with "/trees". Marking the site
            // as checked stops restoreTreePlan from computing it again.
            forestry.reserve(site + "/trees", v.world, trees, plants);
            checkedTreeSites.add(site);
            return true;
        }
        construction.status(v, civic
                ? "Aguardando terreno preservado para a praça central."
                : "Procurando terreno próximo para a casa do fundador e seu companheiro.");
        return false;
    }

    /**
     * Brings a second resident to the founder's house. An existing resident is used first, then a
     * registered companion already loaded. Otherwise a new villager is spawned next to the
     * finished house.
     */
    private void arriveCompanion(ServerLevel world, VillageConstruction.Village v,
                                 List<Villager> residents, Villager sponsor) throws IOException {
        // Any resident other than the founder qualifies, unless a companion id is already
        // reserved, in which case only that villager does.
        Villager existing = residents.stream().filter(n -> !QuestController.npcId(n).equals(v.founder)
                && (v.companion == null || QuestController.npcId(n).equals(v.companion))).findFirst().orElse(null);
        if (existing != null)
            { construction.companionArrived(v, QuestController.npcId(existing), System.currentTimeMillis()); return; }
        // Spawning needs a completed census and at least two beds.
        if (!v.censusReady || v.beds < 2) return;
        // A random id is reserved once and stored. Later passes look for that exact entity, so
        // repeated calls never create a second companion.
        if (v.companion == null) construction.reserveCompanion(v, UUID.randomUUID().toString());
        if (world.getEntity(UUID.fromString(v.companion)) instanceof Villager) {
            ledger.transaction(() -> { ledger.resident(v.companion, v.id, v.world, v.style, v.x, v.z); return true; });
            construction.companionArrived(v, v.companion, System.currentTimeMillis());
            return;
        }
        // The companion is already in the ledger but not loaded, so spawning is deferred to avoid
        // a duplicate.
        if (ledger.residentIds(v.id).contains(v.companion)) {
            construction.status(v, "Aguardando o companheiro registrado voltar a uma região carregada.");
            return;
        }
        var house = v.jobs.stream().filter(j -> !j.civic && j.complete).findFirst().orElse(null);
        if (house == null) return;
        Port port = new Port(world, cachedPrefab(world, house.prefab.id()), house.origin, construction);
        // Every cell of the first completed house must still match the live world before a
        // companion spawns.
        if (house.prefab.cells().stream().anyMatch(c -> !port.matches(
                house.origin.add(c.x(), c.y(), c.z()), c.block(), port.read(house.origin.add(c.x(), c.y(), c.z())))))
            { construction.status(v, "Aguardando a moradia inicial permanecer completa para receber o companheiro."); return; }
        // The candidate is created before the search and placed only where it fits.
        Villager candidate = EntityTypes.VILLAGER.create(world, EntitySpawnReason.EVENT);
        if (candidate == null) return;
        // Searches a 7 by 7 square around the house's workplace. A spot needs an unprotected full
        // footing below, and air at the feet and head.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            var p = house.workplace.add(dx, 0, dz); if (port.protectedAt(p) || port.protectedAt(p.add(0, -1, 0)) || !port.foundation(p.add(0, -1, 0))
                    || !"air".equals(port.read(p)) || !"air".equals(port.read(p.add(0, 1, 0)))) continue;
            // The reserved id is assigned before spawning, so the new villager is the one the
            // ledger records.
            candidate.setUUID(UUID.fromString(v.companion)); candidate.setPos(p.x() + .5, p.y(), p.z() + .5);
            // A spot is rejected if the body would collide with blocks or overlap any living
            // entity.
            if (!world.noCollision(candidate) || !world.getEntitiesOfClass(LivingEntity.class,
                    candidate.getBoundingBox()).isEmpty()) continue;
            candidate.finalizeSpawn(world, world.getCurrentDifficultyAt(pos(p)), EntitySpawnReason.EVENT, null);
            // If the world refuses the entity, the step ends quietly and is retried on a later
            // pass.
            if (!world.addFreshEntity(candidate)) return;
            try {
                ledger.transaction(() -> { ledger.resident(v.companion, v.id, v.world, v.style, v.x, v.z); return true; });
                construction.companionArrived(v, v.companion, System.currentTimeMillis()); censuses.remove(v.id);
                return;
            } catch (IOException failure) {
                candidate.discard();
                ledger.transaction(() -> { ledger.residentDied(v.companion); return true; });
                throw failure;
            }
        }
        construction.status(v, "Aguardando um ponto livre junto à casa para a chegada de um companheiro.");
    }

    /**
     * Plans new buildings within the budget, then assigns free residents in order: unfinished
     * jobs, links from finished buildings to streets, one road builder, and finally torch removal
     * for anyone left.
     */
    private void workVillage(ServerLevel world, VillageConstruction.Village v, List<Villager> residents,
                             Predicate<Villager> available) throws IOException {
        List<Villager> free = residents.stream().filter(n -> workerFree(n, available)).toList();
        if (free.isEmpty()) { construction.status(v, "Aguardando moradores livres para as obras."); return; }
        // Planning for a village runs at most once per 5 game ticks.
        if (plotBudget.available() && world.getGameTime() >= plotSearchTicks.getOrDefault(v.id, 0L)) {
            plotSearchTicks.put(v.id, world.getGameTime() + 5L);
            // Workshop, farm and houses are each planned only while unfinished jobs number fewer
            // than min(3, free residents). For example, 2 free residents and 1 unfinished job
            // allow one more.
            if (v.canWorkshop() && v.jobs.stream().filter(j -> !j.complete).count() < Math.min(3, free.size()))
                planBuilding(world, v, true, false);
            if (v.canFarm() && v.jobs.stream().filter(j -> !j.complete).count() < Math.min(3, free.size()))
                planBuilding(world, v, false, true);
            // Houses are added until current beds plus the beds of unfinished houses reach
            // requiredBeds, or a search fails.
            while (v.canExpand() && v.jobs.stream().filter(j -> !j.complete).count() < Math.min(3, free.size())) {
                int plannedBeds = v.jobs.stream().filter(j -> !j.complete && !j.civic)
                        .mapToInt(j -> bedCount(cachedPrefab(world, j.prefab.id()))).sum();
                if (v.beds + plannedBeds < v.requiredBeds() && planBuilding(world, v, false, false)) continue;
                break;
            }
        }
        Set<UUID> assigned = new HashSet<>();
        // The jobs are copied because work steps may append new jobs.
        for (var job : List.copyOf(v.jobs)) if (!job.complete) {
            List<Villager> candidates = free.stream().filter(n -> !assigned.contains(n.getUUID())).toList();
            String key = workerKey(v, job);
            UUID old = builders.get(key);
            // A job keeps its previous builder while that villager is still free. Otherwise the
            // free villager nearest the job's workplace takes it.
            Villager builder = candidates.stream().filter(n -> n.getUUID().equals(old)).findFirst()
                    .orElseGet(() -> candidates.stream().min(Comparator.comparingDouble(n
                            -> n.distanceToSqr(Vec3.atBottomCenterOf(pos(VillageConstruction.workplace(job)))))).orElse(null));
            // With no free villager left, the job's claim is dropped so its old builder is not
            // held.
            if (builder == null) { release(world, key); continue; }
            assigned.add(builder.getUUID());
            // A villager moved to construction loses its torch assignment and that claim.
            if (lampWorkers.remove(builder.getUUID()) != null)
                release(world, v.id + "/lamp/" + builder.getUUID());
            workHouse(world, v, job, builder);
        }
        // Finished buildings other than plain civic centres each get the next unassigned villager
        // to lay their street link. The villager counts as assigned only if connectHouse is still
        // working.
        for (var job : List.copyOf(v.jobs)) {
            if (!job.complete || (job.civic && !job.workshop && !job.farm)) continue;
            Villager builder = free.stream().filter(n -> !assigned.contains(n.getUUID())).findFirst().orElse(null);
            if (builder == null) break;
            if (connectHouse(world, v, job, cachedPrefab(world, job.prefab.id()), builder)) assigned.add(builder.getUUID());
        }
        // One remaining villager may extend the village's roads.
        Villager streetBuilder = free.stream().filter(n -> !assigned.contains(n.getUUID())).findFirst().orElse(null);
        if (streetBuilder != null && streetWork(world, v, streetBuilder)) assigned.add(streetBuilder.getUUID());
        // Villagers still available and unassigned may remove the village's owned torches.
        removeVillageTorches(world, v, residents, n -> available.test(n) && !assigned.contains(n.getUUID()), null);
    }

    /**
     * Cycles through tool smith, shepherd and animal pen by index mod 3. For example, style
     * "taiga" with index 4 gives "minecraft:village/taiga/houses/taiga_shepherds_house_1".
     * floorMod keeps negative indices in 0 to 2.
     */
    public static String workshopPrefab(String style, int index) {
        String shepherd = style.equals("desert") ? "shepherd_house_1"
                : style.equals("savanna") ? "shepherd_1" : "shepherds_house_1";
        String type = switch (Math.floorMod(index, 3)) {
            case 0 -> "tool_smith_1"; case 1 -> shepherd; default -> "animal_pen_1";
        };
        return "minecraft:village/" + style + "/houses/" + style + "_" + type;
    }

    /**
     * The farm template name depends on the style. For example, savanna gives
     * "minecraft:village/savanna/houses/savanna_small_farm".
     */
    public static String farmPrefab(String style) {
        String name = style.equals("desert") || style.equals("snowy") ? "farm_1"
                : style.equals("savanna") ? "small_farm" : "small_farm_1";
        return "minecraft:village/" + style + "/houses/" + style + "_" + name;
    }

    /**
     * The compact variant id is derived from the plain farm id by VillageCompactFarm.
     */
    public static String compactFarmPrefab(String style) {
        return VillageCompactFarm.id(farmPrefab(style));
    }

    /**
     * Orders cell indices so that other blocks come first, then water, then farmland, then crops,
     * with ties kept in cell order. For example, cells [wheat, farmland, water, dirt] give the
     * order [3, 2, 1, 0].
     */
    public static List<Integer> farmOrder(VillageConstruction.Blueprint prefab) {
        return IntStream.range(0, prefab.cells().size()).boxed().sorted(Comparator
                .comparingInt((Integer i) -> farmPhase(prefab.cells().get(i).block()))
                .thenComparingInt(Integer::intValue)).toList();
    }

    /**
     * Matches the "Block{minecraft:...}" part of a block-state string, so states with any
     * properties fall into the same phase.
     */
    private static int farmPhase(String block) {
        if (block.contains("Block{minecraft:water}")) return 1;
        if (block.contains("Block{minecraft:farmland}")) return 2;
        if (List.of("wheat", "carrots", "potatoes", "beetroots", "pumpkin_stem", "melon_stem")
                .stream().anyMatch(crop -> block.contains("Block{minecraft:" + crop + "}"))) return 3;
        return 0;
    }

    /**
     * Searches for a plot for a house, workshop or farm that also has a street route. Returns true
     * when a job was planned and its route and vegetation reserved.
     */
    private boolean planBuilding(ServerLevel world, VillageConstruction.Village v, boolean workshop,
                                 boolean farm) throws IOException {
        if (!plotBudget.available()) return false;
        // Houses alternate between small house 1 and 2 by the count of non-civic jobs (0 gives 1,
        // 1 gives 2, 2 gives 1). Workshops take the next index after existing workshop jobs.
        String key = farm ? compactFarmPrefab(v.style)
                : workshop ? workshopPrefab(v.style, (int) v.jobs.stream().filter(j -> j.workshop).count())
                : "minecraft:village/" + v.style + "/houses/" + v.style + "_small_house_"
                        + (v.jobs.stream().filter(j -> !j.civic).count() % 2 + 1);
        var prefab = prefabs.computeIfAbsent(key, id -> load(world, id));
        var treeWorld = new VillageTreeWorld(world, construction, p -> treeAllowed(v, null, p));
        var treeView = new VillageTreeWorld.View(treeWorld);
        var pathWorld = new VillagePathWorld(world, construction, treeView);
        // Streets are read from the plain world, while routes are searched in a world that treats
        // planned tree removals as already done.
        List<VillageConstruction.Pos> streets = streets(world, v, new VillagePathWorld(world, construction));
        for (int attempt = 0; attempt < 128 && plotBudget.available(); attempt++) {
            // Houses, farms and workshops keep separate probe counters. Only the house counter,
            // keyed by the bare village id, is reset when a job completes in workHouse.
            int index = searches.merge(v.id + (farm ? "/farm" : workshop ? "/workshop" : ""), 1, Integer::sum) - 1;
            var probe = VillagePaths.plotProbe(v, prefab.plan, index);
            if (construction.overlaps(v, prefab.plan, probe) || !world.hasChunkAt(pos(probe))) continue;
            if (!plotBudget.next()) break;
            var ground = new VillageConstruction.Pos(probe.x(), treeWorld.groundHeight(probe.x(), probe.z()), probe.z());
            var preview = construction.previewAtGround(v, prefab.plan, ground,
                    p -> treeView.project(new Port(world, prefab, p, construction)));
            if (preview == null || paths.conflictsWithPlot(v.world, preview)) continue;
            var origin = preview.origin;
            var port = treeView.project(new Port(world, prefab, origin, construction));
            var entrance = entrance(prefab, origin, 3);
            if (entrance == null) continue;
            // The route starts 3 blocks outside the template's entrance. It must stay within 112
            // blocks of the centre and outside every other job and this previewed plot.
            var route = VillagePaths.find(entrance, streets, pathWorld, false,
                    p -> routeAllowed(v, preview, p));
            List<VillageForestry.Tree> trees = route == null ? null : treeView.needed(treeVolume(preview), route);
            List<VillageForestry.Cut> plants = route == null ? null : treeView.plants(treeVolume(preview), route);
            if (route == null || trees == null || plants == null) continue;
            // A plot is rejected if construction refuses the plan. Farms pass the phased placement
            // order from farmOrder.
            if (!(farm ? construction.planFarm(v, prefab.plan, origin, port, preview.groundOffset, farmOrder(prefab.plan))
                    : workshop ? construction.planWorkshop(v, prefab.plan, origin, port, preview.groundOffset)
                    : construction.plan(v, prefab.plan, origin, port, preview.groundOffset))) continue;
            // The route and vegetation are reserved under the new job's "site" path key, which
            // pathKey switches to "door" once the job completes.
            VillageConstruction.Job job = v.jobs.getLast();
            String site = pathKey(v, job);
            paths.reserve(site, route);
            forestry.reserve(site + "/trees", v.world, trees, plants);
            checkedTreeSites.add(site);
            return true;
        }
        construction.status(v, farm
                ? "Procurando um lote próximo e conectado para a plantação."
                : workshop ? "Procurando um lote próximo e conectado para o prédio de trabalho."
                : "Procurando um lote próximo, preservado e com acesso às ruas da vila.");
        return false;
    }

    /**
     * Performs one tick of building: vegetation first, then the street link for ordinary jobs,
     * then placing blocks at the rhythm's pace from a standing spot outside the footprint.
     */
    private void workHouse(ServerLevel world, VillageConstruction.Village v,
                           VillageConstruction.Job j, Villager builder) throws IOException {
        String key = workerKey(v, j);
        var prefab = prefabs.computeIfAbsent(j.prefab.id(), id -> load(world, id));
        restoreTreePlan(world, v, j);
        // Forestry has priority. Non-founding buildings other than plain civic centres also need a
        // complete street link before placement. connectHouse returns false once the route is
        // done.
        if (forestryWork(world, v, j, builder) || (!v.founding() && !(j.civic && !j.workshop && !j.farm)
                && connectHouse(world, v, j, prefab, builder))) return;
        var body = builder.getBoundingBox();
        Port port = new Port(world, prefab, j.origin, construction);
        // The standing spot depends on whether the builder's body needs room, checked from its
        // bounding box.
        var standing = construction.approach(j, port, VillageConstruction.needsStandingRoom(j,
                body.minX, body.minZ, body.maxX, body.maxZ));
        BlockPos workplace = pos(standing);
        // Ready means close by walk's test, within 1.5 blocks of the spot (2.25 squared), and with
        // the body outside the job footprint.
        boolean ready = walk(world, key, builder, workplace)
                && builder.distanceToSqr(workplace.getX() + .5, workplace.getY(), workplace.getZ() + .5) <= 2.25
                && VillageConstruction.workerOutside(j, body.minX, body.minZ, body.maxX, body.maxZ);
        // If the target is still air, its particles use the planned block, or dirt when the plan
        // has nothing there.
        BlockPos target = pos(VillageConstruction.nextBlock(j, port));
        BlockState material = world.getBlockState(target);
        if (material.isAir()) material = prefab.blocks.getOrDefault(
                new VillageConstruction.Pos(target.getX() - j.origin.x(), target.getY() - j.origin.y(),
                        target.getZ() - j.origin.z()), Blocks.DIRT.defaultBlockState());
        // Looking at the target and stopping navigation happen only when ready, so a walking
        // builder keeps its path.
        if (ready) {
            builder.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(target));
            builder.getLookControl().setLookAt(target.getX() + .5, target.getY() + .5, target.getZ() + .5);
            builder.getNavigation().stop();
        }
        var cycle = workCycles.computeIfAbsent(key, id -> new VillageConstruction.WorkCycle());
        // Rhythm time is game time times 50 ms per tick. Pacing therefore follows game ticks, not
        // wall clock.
        switch (cycle.poll(j, builder.getUUID(), ready, world.getGameTime() * 50L)) {
            case SWING -> {
                builder.swingForAttack(InteractionHand.MAIN_HAND);
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, material),
                        target.getX() + .5, target.getY() + .5, target.getZ() + .5, 3, .15, .15, .15, .02);
            }
            case PLACE -> {
                if (construction.step(j, prefab.plan.fingerprint(), true, port)) {
                    BlockState state = world.getBlockState(target);
                    if (state.isAir()) state = material;
                    SoundType sound = state.getSoundType();
                    world.playSound(null, target, sound.getPlaceSound(), SoundSource.BLOCKS,
                            .6F, sound.getPitch());
                    world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                            target.getX() + .5, target.getY() + .7, target.getZ() + .5, 6, .2, .2, .2, .03);
                }
            }
            // While the builder is not in place, step runs with false so no block is placed.
            case WAIT -> { if (!ready) construction.step(j, prefab.plan.fingerprint(), false, port); }
            default -> {}
        }
        // A finished job frees its builder, forces a bed recount and restarts the house probe
        // counter.
        if (j.complete) { release(world, key); censuses.remove(v.id); searches.remove(v.id); }
    }

    /**
     * Lets eligible residents take down construction-owned torches within 122 blocks of the
     * centre, each villager holding at most one torch at a time.
     */
    private void removeVillageTorches(ServerLevel world, VillageConstruction.Village v,
                                      List<Villager> residents, Predicate<Villager> available,
                                      UUID excluded) throws IOException {
        // Only lights recorded as owned in this dimension inside a 244-block square around the
        // centre are candidates.
        List<VillageConstruction.Pos> lights = construction.ownedLights(v.world).stream()
                .filter(p -> Math.abs(p.x() - v.x) <= 122 && Math.abs(p.z() - v.z) <= 122).toList();
        // Workers here must also be free of construction claims. Lamp and return claims do not
        // count as construction.
        List<Villager> workers = residents.stream().filter(n -> !n.isBaby() && n.isAlive()
                && !n.isNoAi() && !n.isSleeping() && !VillageFarming.working(world, n, construction)
                && !constructionBusy(n.getUUID()) && !familyBusy(n.getUUID())
                && !returningResidents.contains(n.getUUID()) && !n.getUUID().equals(excluded)
                && available.test(n)
                && !n.getBrain().hasMemoryValue(MemoryModuleType.BREED_TARGET)).toList();
        Set<UUID> ids = workers.stream().map(Entity::getUUID).collect(Collectors.toSet());
        // Residents that are no longer eligible give up their torch assignment and its claim.
        for (Villager n : residents)
            if (!ids.contains(n.getUUID()) && lampWorkers.remove(n.getUUID()) != null)
                release(world, v.id + "/lamp/" + n.getUUID());
        var port = new VillagePathWorld(world, construction);
        for (Villager n : workers) {
            String key = v.id + "/lamp/" + n.getUUID();
            var work = lampWorkers.get(n.getUUID());
            BlockPos held = work == null ? null : pos(work.target);
            // An assignment is dropped when the torch is no longer owned in its current state, or
            // its standing spot or headroom is no longer clear.
            if (work != null && (!construction.ownsLight(v.world, work.target,
                    world.getBlockState(held).toString()) || !port.clear(work.workplace)
                    || !port.clear(work.workplace.add(0, 1, 0)))) {
                lampWorkers.remove(n.getUUID()); release(world, key); work = null;
            }
            if (work == null) {
                // A villager without a torch looks for one at most once per 20 game ticks.
                if (world.getGameTime() < lampTicks.getOrDefault(n.getUUID(), 0L)) continue;
                lampTicks.put(n.getUUID(), world.getGameTime() + 20L);
                Set<VillageConstruction.Pos> reserved = lampWorkers.values().stream()
                        .map(LampWork::target).collect(Collectors.toSet());
                // Candidates are loaded, owned, still torches, and not taken by another villager.
                // They are tried nearest first.
                for (var target : lights.stream().filter(p -> !reserved.contains(p)
                        && world.hasChunkAt(pos(p)) && construction.ownsLight(v.world, p,
                        world.getBlockState(pos(p)).toString()) && world.getBlockState(pos(p)).is(Blocks.TORCH))
                        .sorted(Comparator.comparingDouble(p -> n.distanceToSqr(
                                p.x() + .5, p.y(), p.z() + .5))).toList()) {
                    for (var d : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
                        var surface = port.surface(target.x() + d[0], target.z() + d[1], target.y(), false);
                        // The first side of the torch with a walkable surface and a path for the
                        // villager becomes its standing spot.
                        if (surface != null && n.getNavigation().createPath(pos(surface.feet()), 1) != null) {
                            // The one-cell job only gives the rhythm something to pace. It is
                            // never built.
                            var gesture = new VillageConstruction.Job();
                            gesture.prefab = new VillageConstruction.Blueprint("village/torch-removal",
                                    "cleanup-v1", 1, 1, 1,
                                    List.of(new VillageConstruction.Cell(0, 0, 0, "torch")));
                            gesture.origin = target;
                            work = new LampWork(gesture, target, surface.feet());
                            break;
                        }
                    }
                    if (work != null) break;
                }
                if (work == null) continue;
                lampWorkers.put(n.getUUID(), work);
            }
            // Ready requires being within about 1.22 blocks of the spot (1.5 squared).
            boolean ready = walk(world, key, n, pos(work.workplace))
                    && n.distanceToSqr(work.workplace.x() + .5, work.workplace.y(),
                    work.workplace.z() + .5) <= 1.5;
            var rhythm = workCycles.computeIfAbsent(key, id -> new VillageConstruction.WorkCycle());
            switch (rhythm.poll(work.job, n.getUUID(), ready, world.getGameTime() * 50L)) {
                case SWING -> n.swingForAttack(InteractionHand.MAIN_HAND);
                case PLACE -> {
                    BlockPos target = pos(work.target);
                    // Every condition is checked again at the moment of removal. Ownership is
                    // released only if the block was actually set to air with updates sent.
                    if (!construction.protectedAt(v.world, work.target) && world.hasChunkAt(target)
                            && world.getBlockState(target).is(Blocks.TORCH)
                            && construction.ownsLight(v.world, work.target, world.getBlockState(target).toString())
                            && !obstruction(world, target)
                            && world.setBlock(target, Blocks.AIR.defaultBlockState(), 3)) {
                        construction.lightRemoved(v.world, work.target);
                        world.playSound(null, target, SoundEvents.WOOD_BREAK,
                                SoundSource.BLOCKS, .5F, 1F);
                        lampWorkers.remove(n.getUUID());
                        release(world, key);
                    }
                }
                default -> {}
            }
        }
    }

    /**
     * Returns the village's street positions, rescanned at most every 400 game ticks. Road
     * surfaces along the edge of finished plain civic centres count as streets.
     */
    private List<VillageConstruction.Pos> streets(ServerLevel world, VillageConstruction.Village v,
                                                  VillagePathWorld port) {
        if (world.getGameTime() >= streetScans.getOrDefault(v.id, 0L)) {
            var streets = new ArrayList<>(port.streets(v));
            // Only edge cells are sampled, one above the centre's origin. For example, a 5 by 5
            // centre has 16 edge cells.
            for (var job : v.jobs) if (job.civic && !job.workshop && !job.farm && job.complete)
                for (int x = 0; x < job.prefab.width(); x++) for (int z = 0; z < job.prefab.depth(); z++)
                    if (x == 0 || x == job.prefab.width() - 1 || z == 0 || z == job.prefab.depth() - 1) {
                        var surface = port.surface(job.origin.x() + x, job.origin.z() + z,
                                job.origin.y() + 1, false);
                        if (surface != null && surface.kind() == VillagePaths.Kind.ROAD)
                            streets.add(surface.feet());
                    }
            // The cache is keyed by village, so streets serve planning and linking until
            // streetScans is cleared or expires.
            townStreets.put(v.id, streets); streetScans.put(v.id, world.getGameTime() + 400L);
        }
        return townStreets.getOrDefault(v.id, List.of());
    }

    /**
     * The key switches from "site" to "door" when the job completes. A finished building therefore
     * gets a new route for its door, kept apart from its construction route.
     */
    private static String pathKey(VillageConstruction.Village v, VillageConstruction.Job j) {
        return v.id + "/" + j.origin.x() + "," + j.origin.y() + "," + j.origin.z()
                + "/" + (j.complete ? "door" : "site");
    }

    /**
     * Loads the template again on each call, bypassing the instance cache.
     */
    public static VillageConstruction.Pos nativeEntrance(ServerLevel world, String id,
                                                         VillageConstruction.Pos origin, int margin) {
        return entrance(load(world, id), origin, margin);
    }

    /**
     * Finds the ground-level entrance of a template: lower door halves and fence gates, lowest
     * first. The entrance is moved out of the footprint by margin on the nearest side.
     */
    private static VillageConstruction.Pos entrance(NativePrefab p,
                                                    VillageConstruction.Pos origin, int margin) {
        return p.blocks.entrySet().stream().filter(e -> e.getValue().getBlock() instanceof FenceGateBlock
                || e.getValue().getBlock() instanceof DoorBlock
                && e.getValue().getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER)
                .sorted(Comparator.comparingInt(e -> e.getKey().y())).map(e -> {
                    var d = e.getKey();
                    int[] distances = {d.x(), p.plan.width() - 1 - d.x(), d.z(), p.plan.depth() - 1 - d.z()};
                    // The nearest side is chosen from the four edge distances. A tie keeps the
                    // earlier side in the order west, east, north, south.
                    int side = 0; for (int i = 1; i < 4; i++) if (distances[i] < distances[side]) side = i;
                    int x = d.x(), z = d.z();
                    // For example, width 7 and depth 9 with a door at (3, 1, 0) gives distances
                    // [3, 3, 0, 8], so the north side. With margin 3 the result is origin plus (3,
                    // 0, -3).
                    if (side == 0) x = -margin; else if (side == 1) x = p.plan.width() - 1 + margin;
                    else if (side == 2) z = -margin; else z = p.plan.depth() - 1 + margin;
                    // y is one below the door cell but never below the origin.
                    return origin.add(x, Math.max(0, d.y() - 1), z);
                }).findFirst().orElseGet(() -> p.plan.id().contains("farm")
                ? origin.add(-margin, 1, p.plan.depth() / 2) : null);
    }

    /**
     * A route cell must lie within 112 blocks of the centre, and outside every job in this
     * dimension except finished plain civic centres, which paths may cross.
     */
    private boolean routeAllowed(VillageConstruction.Village v, VillageConstruction.Job extra,
                                 VillageConstruction.Pos p) {
        // Squares are taken in long, so large coordinate differences cannot overflow.
        if ((long) (p.x() - v.x) * (p.x() - v.x) + (long) (p.z() - v.z) * (p.z() - v.z) > 112L * 112L) return false;
        for (var city : construction.villages()) if (city.world.equals(v.world))
            for (var job : city.jobs) if ((!job.civic || job.workshop || job.farm || !job.complete)
                    && inHouse(job, p)) return false;
        return extra == null || !inHouse(extra, p);
    }

    /**
     * Unfinished jobs are padded by 2 blocks. For example, origin x 10 and width 5 give x 8 to 16
     * while building, and 10 to 14 once complete.
     */
    private static boolean inHouse(VillageConstruction.Job job, VillageConstruction.Pos p) {
        int margin = job.complete ? 0 : 2;
        return p.x() >= job.origin.x() - margin && p.x() < job.origin.x() + job.prefab.width() + margin
                && p.z() >= job.origin.z() - margin && p.z() < job.origin.z() + job.prefab.depth() + margin;
    }

    /**
     * Trees may be cut within 112 blocks of the centre, except inside any job other than owner.
     * Unlike routes, no exception is made for finished centres.
     */
    private boolean treeAllowed(VillageConstruction.Village v, VillageConstruction.Job owner,
                                VillageConstruction.Pos p) {
        if ((long) (p.x() - v.x) * (p.x() - v.x) + (long) (p.z() - v.z) * (p.z() - v.z) > 112L * 112L)
            return false;
        for (var city : construction.villages()) if (city.world.equals(v.world))
            for (var job : city.jobs) if (job != owner && inHouse(job, p)) return false;
        return true;
    }

    /**
     * The vegetation volume is the footprint padded by 2 on every side. For example, a 5 by 4 by 3
     * job gives 9 × 8 × 7 = 504 positions, plus three around its ground workplace.
     */
    private static List<VillageConstruction.Pos> treeVolume(VillageConstruction.Job job) {
        var volume = new ArrayList<VillageConstruction.Pos>();
        for (int x = -2; x < job.prefab.width() + 2; x++)
            for (int z = -2; z < job.prefab.depth() + 2; z++)
                for (int y = -2; y < job.prefab.height() + 2; y++)
                    volume.add(job.origin.add(x, y, z));
        if (job.groundWorkplace != null) for (int y = -1; y <= 1; y++) volume.add(job.groundWorkplace.add(0, y, 0));
        return volume;
    }

    /**
     * Recomputes a lost vegetation plan once per site per session, only before any block is placed
     * and only if none is stored.
     */
    private void restoreTreePlan(ServerLevel world, VillageConstruction.Village v,
                                 VillageConstruction.Job job) throws IOException {
        String key = pathKey(v, job);
        // The add call runs first, so the site is marked even when the rest of the check returns.
        if (!checkedTreeSites.add(key) || job.cursor > 0 || forestry.get(key + "/trees") != null) return;
        var view = new VillageTreeWorld.View(new VillageTreeWorld(world, construction,
                p -> treeAllowed(v, job, p)));
        List<VillageConstruction.Pos> volume = treeVolume(job);
        var route = paths.get(key);
        List<VillageForestry.Tree> trees = view.needed(volume, route);
        List<VillageForestry.Cut> plants = view.plants(volume, route);
        if (trees != null && plants != null) forestry.reserve(key + "/trees", v.world, trees, plants);
    }

    /**
     * Returns true when the builder spent this tick on vegetation for the job, false when none
     * remains. Brush cuts come after the whole trees of the batch.
     */
    private boolean forestryWork(ServerLevel world, VillageConstruction.Village v,
                                 VillageConstruction.Job owner, Villager builder) throws IOException {
        var batch = forestry.get(pathKey(v, owner) + "/trees");
        if (batch == null || batch.complete()) return false;
        var tree = batch.active(); String key = workerKey(v, owner);
        var port = new VillageTreeWorld(world, construction, p -> treeAllowed(v, owner, p));
        // With no active tree, the current plant cut is next, and its standing spot comes from
        // brushWorkplace.
        var cut = tree == null ? batch.plants.get(batch.plantCursor) : null;
        var workplace = tree == null ? brushWorkplace(port, cut.position()) : tree.workplace;
        // A spot that would put the body inside the footprint is replaced by the job's own
        // approach spot.
        if (workplace != null && !VillageConstruction.workerOutside(owner, workplace.x() - .5,
                workplace.z() - .5, workplace.x() + 1.5, workplace.z() + 1.5))
            workplace = construction.approach(owner, new Port(world,
                    prefabs.computeIfAbsent(owner.prefab.id(), id -> load(world, id)), owner.origin, construction));
        // With no reachable spot the builder is still kept, so the job does not move to other
        // work.
        if (workplace == null) {
            construction.status(v, "Aguardando passagem até a vegetação do lote."); return true;
        }
        var body = builder.getBoundingBox();
        boolean ready = walk(world, key, builder, pos(workplace))
                && builder.distanceToSqr(workplace.x() + .5, workplace.y(), workplace.z() + .5) <= 2.25
                && VillageConstruction.workerOutside(owner, body.minX, body.minZ, body.maxX, body.maxZ);
        // Brush is cleared by forestry using ready. Once the batch finishes, the street cache is
        // reset because clearing may expose roads.
        if (tree == null) {
            forestry.clearPlants(batch, ready, port);
            if (batch.complete()) { release(world, key); treeGestures.remove(batch.id + "/brush");
                streetScans.remove(v.id); return false; }
            construction.status(v, "Aguardando limpeza da vegetação do lote: "
                    + batch.plantCursor + "/" + batch.plants.size() + ". " + batch.plantPause);
            return true;
        }
        // Each tree has its own placeholder job, keyed by batch and first root, whose cursor
        // mirrors the tree's progress.
        String gestureKey = batch.id + "/" + tree.roots.getFirst();
        var gesture = treeGestures.computeIfAbsent(gestureKey, id -> routeGesture());
        gesture.cursor = tree.cursor;
        var cycle = workCycles.computeIfAbsent(key, id -> new VillageConstruction.WorkCycle());
        BlockPos target = pos(tree.target());
        builder.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(target));
        builder.getLookControl().setLookAt(target.getX() + .5, target.getY() + .5, target.getZ() + .5);
        switch (cycle.poll(gesture, builder.getUUID(), ready, world.getGameTime() * 50L)) {
            case SWING -> {
                builder.swingForAttack(InteractionHand.MAIN_HAND);
                BlockState material = world.getBlockState(target);
                if (!material.isAir()) world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, material),
                        target.getX() + .5, target.getY() + .5, target.getZ() + .5, 3, .15, .15, .15, .02);
            }
            case PLACE -> {
                // A finished tree frees the builder and resets the street cache.
                if (forestry.step(tree, true, port) && tree.complete()) {
                    release(world, key); treeGestures.remove(gestureKey); streetScans.remove(v.id);
                }
            }
            default -> {}
        }
        construction.status(v, "Cortando árvore inteira: " + tree.cursor + "/" + tree.cells.size()
                + " (copa, galhos e tronco). " + tree.pause);
        return true;
    }

    /**
     * Tries distances 1 to 3 along the four axes at the target's ground height. Returns the first
     * allowed standable spot, or null.
     */
    private static VillageConstruction.Pos brushWorkplace(VillageTreeWorld port,
                                                          VillageConstruction.Pos target) {
        int y = port.groundHeight(target.x(), target.z());
        for (int distance = 1; distance <= 3; distance++)
            for (var d : new int[][] {{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
                var p = new VillageConstruction.Pos(target.x() + d[0] * distance, y,
                        target.z() + d[1] * distance);
                if (port.allowed(p) && port.stand(p)) return p;
            }
        return null;
    }

    /**
     * Returns true while the builder is used to find or lay a street link for the job's entrance.
     * Returns false when the route is already safe and complete, or has just been completed.
     */
    private boolean connectHouse(ServerLevel world, VillageConstruction.Village v,
                                 VillageConstruction.Job job, NativePrefab prefab,
                                 Villager builder) throws IOException {
        String work = workerKey(v, job), id = pathKey(v, job);
        var route = paths.get(id);
        var port = new VillagePathWorld(world, construction);
        // A complete, still-safe route needs no more work.
        if (route != null && VillagePaths.safe(route, port) && route.complete()) return false;
        if (route == null || !VillagePaths.safe(route, port)) {
            // Route searches for a key are spaced 200 game ticks apart. The builder is kept while
            // waiting.
            if (world.getGameTime() < pathRetries.getOrDefault(id, 0L)) {
                construction.status(v, "Aguardando passagem segura para conectar a casa às ruas."); return true;
            }
            pathRetries.put(id, world.getGameTime() + 200L);
            pathGestures.remove(work); release(world, work);
            // The entrance margin is 1 for a finished building and 3 while it is being built.
            var target = entrance(prefab, job.origin, job.complete ? 1 : 3);
            var treeView = new VillageTreeWorld.View(new VillageTreeWorld(world, construction,
                    p -> treeAllowed(v, job, p)));
            var projected = new VillagePathWorld(world, construction, treeView);
            // The route is searched in a world that sees planned tree removals, between the
            // entrance and the cached streets.
            route = target == null ? null : VillagePaths.find(target, streets(world, v, port), projected,
                    true, p -> routeAllowed(v, null, p));
            if (route == null) {
                construction.status(v, "Aguardando um trajeto carregado sem alterar construções ou edições de jogadores.");
                return true;
            }
            // A route whose vegetation cannot be reserved in one plan is refused.
            List<VillageForestry.Tree> trees = treeView.needed(List.of(), route);
            List<VillageForestry.Cut> plants = treeView.plants(List.of(), route);
            if (trees == null || plants == null) {
                construction.status(v, "O trajeto exige cortar árvores demais de uma vez; aguardando outra passagem.");
                return true;
            }
            paths.reserve(id, route);
            forestry.reserve(id + "/trees", v.world, trees, plants);
            // Clearing starts on the same tick if the route needs any.
            if (forestryWork(world, v, job, builder)) return true;
        }
        // Leading segments that are already road are stepped through immediately, without a worker
        // gesture.
        while (!route.complete() && route.surfaces.get(route.cursor).kind() == VillagePaths.Kind.ROAD)
            if (!paths.step(route, true, port)) return true;
        // Completion resets the street cache, so the new link is seen as street.
        if (route.complete()) { pathGestures.remove(work); release(world, work); streetScans.remove(v.id); return false; }
        if (lampWorkers.remove(builder.getUUID()) != null) release(world, v.id + "/lamp/" + builder.getUUID());
        var standing = route.workplace();
        // While the job is unfinished, a route spot inside its footprint is replaced by the
        // approach spot. A finished building allows standing inside.
        if (!job.complete && !VillageConstruction.workerOutside(job, standing.x() - .5, standing.z() - .5,
                standing.x() + 1.5, standing.z() + 1.5))
            standing = construction.approach(job, new Port(world, prefab, job.origin, construction));
        var body = builder.getBoundingBox();
        // Ready requires being within about 1.22 blocks of the spot.
        boolean ready = walk(world, work, builder, pos(standing))
                && builder.distanceToSqr(standing.x() + .5, standing.y(), standing.z() + .5) <= 1.5
                && (job.complete || VillageConstruction.workerOutside(job, body.minX, body.minZ,
                body.maxX, body.maxZ));
        // The placeholder's cursor follows the route, so the rhythm paces each segment.
        var gesture = pathGestures.computeIfAbsent(work, key -> routeGesture());
        gesture.cursor = route.cursor;
        var cycle = workCycles.computeIfAbsent(work, key -> new VillageConstruction.WorkCycle());
        BlockPos target = pos(route.target());
        builder.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(target));
        switch (cycle.poll(gesture, builder.getUUID(), ready, world.getGameTime() * 50L)) {
            case SWING -> builder.swingForAttack(InteractionHand.MAIN_HAND);
            case PLACE -> {
                if (paths.step(route, ready, port)) {
                    var state = world.getBlockState(target); SoundType sound = state.getSoundType();
                    world.playSound(null, target, sound.getPlaceSound(), SoundSource.BLOCKS, .6F, sound.getPitch());
                    world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                            target.getX() + .5, target.getY() + .7, target.getZ() + .5, 6, .2, .2, .2, .02);
                }
            }
            default -> {}
        }
        construction.status(v, "Conectando a casa às ruas: " + route.cursor + "/" + route.surfaces.size()
                + " trechos. " + route.pause);
        return true;
    }

    /**
     * A one-cell placeholder job that gives the work rhythm something to pace while paths are laid
     * or trees cut. It is never built.
     */
    private static VillageConstruction.Job routeGesture() {
        var job = new VillageConstruction.Job();
        job.prefab = new VillageConstruction.Blueprint("village/access", "access-v1", 1, 1, 1,
                List.of(new VillageConstruction.Cell(0, 0, 0, "road")));
        return job;
    }

    /**
     * Returns true when the builder is used for road extension. Tasks start at the builder's
     * position and are dropped when no longer safe.
     */
    private boolean streetWork(ServerLevel world, VillageConstruction.Village v, Villager builder) {
        if (!construction.canMutate()) return false;
        var port = new RoadPort(world, construction);
        var task = streetTasks.get(v.id);
        // A task that became unsafe is discarded, and a new one is searched for only when the
        // 100-tick audit allows.
        if (task != null && !VillageRoads.safe(v, task, port, construction.villages())) { streetTasks.remove(v.id); task = null; }
        if (task == null) {
            if (world.getGameTime() < streetAudits.getOrDefault(v.id, 0L)) return false;
            streetAudits.put(v.id, world.getGameTime() + 100L);
            // The claim key for street work is the bare village id, which pauseNightWorkers and
            // release also recognise.
            task = VillageRoads.find(v, new VillageConstruction.Pos(builder.blockPosition().getX(),
                    builder.blockPosition().getY(), builder.blockPosition().getZ()), port, construction.villages());
            if (task == null) return false;
            streetTasks.put(v.id, task);
        }
        // Placement also waits until no entity stands in the target cell.
        boolean ready = walk(world, v.id, builder, pos(task.workplace))
                && builder.distanceToSqr(task.workplace.x() + .5, task.workplace.y(), task.workplace.z() + .5) <= 1.5
                && !port.occupied(task.target);
        builder.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(pos(task.target)));
        switch (task.rhythm.poll(task.gesture, builder.getUUID(), ready, world.getGameTime() * 50L)) {
            case SWING -> builder.swingForAttack(InteractionHand.MAIN_HAND);
            case PLACE -> {
                BlockPos changed = pos(task.target);
                if (VillageRoads.place(v, task, true, port, construction.villages())) {
                    BlockState state = world.getBlockState(changed);
                    SoundType sound = state.getSoundType();
                    world.playSound(null, changed, sound.getPlaceSound(), SoundSource.BLOCKS, .6F, sound.getPitch());
                    world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), changed.getX() + .5,
                            changed.getY() + .5, changed.getZ() + .5, 6, .2, .2, .2, .02);
                    // A finished task is dropped and its builder freed.
                    if (task.complete()) { streetTasks.remove(v.id); release(world, v.id); }
                }
            }
            default -> {}
        }
        return true;
    }

    /**
     * Without a construction store, placed always answers false and placements are not recorded as
     * owned.
     */
    public static VillageRoads.World nativeRoadWorld(ServerLevel world) {
        return new RoadPort(world);
    }

    public static VillageRoads.World nativeRoadWorld(ServerLevel world, VillageConstruction construction) {
        return new RoadPort(world, construction);
    }

    /**
     * Adapts the live level to road planning. Roads are dirt paths, and added pieces are
     * cobblestone stairs or blocks recorded as owned when a construction store is present.
     */
    private static final class RoadPort implements VillageRoads.World {
        final ServerLevel world; final VillageConstruction construction;
        RoadPort(ServerLevel world) { this(world, null); }
        RoadPort(ServerLevel world, VillageConstruction construction) { this.world = world; this.construction = construction; }
        @Override public boolean protectedAt(VillageConstruction.Pos p) {
            return VillageTerrainEdits.protectedAt(world, construction, p);
        }
        private boolean loaded(VillageConstruction.Pos p) {
            return p.y() >= world.getMinY() && p.y() < world.getMaxY() && world.hasChunkAt(pos(p));
        }
        /**
         * Returns null for an unloaded column, otherwise the feet positions above dirt path. The
         * scan runs from max(minY + 1, nearY - 8, top - 8) to min(top, nearY + 8). For example,
         * top 70 and nearY 64 give y 62 to 70.
         */
        @Override public List<VillageConstruction.Pos> streets(int x, int z, int nearY) {
            if (!world.hasChunkAt(new BlockPos(x, nearY, z))) return null;
            ArrayList<VillageConstruction.Pos> roads = new ArrayList<>();
            int top = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            for (int y = Math.max(world.getMinY() + 1, Math.max(nearY - 8, top - 8));
                 y <= Math.min(top, nearY + 8); y++) {
                var p = new VillageConstruction.Pos(x, y, z);
                if (road(p.add(0, -1, 0))) roads.add(p);
            }
            return roads;
        }
        /**
         * Only loaded, fluid-free dirt path without a block entity counts as road.
         */
        @Override public boolean road(VillageConstruction.Pos p) {
            return loaded(p) && world.getBlockState(pos(p)).is(Blocks.DIRT_PATH)
                    && world.getFluidState(pos(p)).isEmpty() && world.getBlockEntity(pos(p)) == null;
        }
        @Override public boolean clear(VillageConstruction.Pos p) {
            return loaded(p) && world.getBlockState(pos(p)).isAir() && world.getFluidState(pos(p)).isEmpty();
        }
        @Override public boolean occupied(VillageConstruction.Pos p) { return VillageGrowth.obstruction(world, pos(p)); }
        /**
         * The stair faces the step direction, with dx checked before dz. For example, dx 0 and dz
         * -1 give north, and both zero also give north.
         */
        @Override public boolean place(VillageConstruction.Pos p, int dx, int dz) {
            if (!clear(p) || occupied(p)) return false;
            Direction face = dx > 0 ? Direction.EAST : dx < 0 ? Direction.WEST
                    : dz > 0 ? Direction.SOUTH : Direction.NORTH;
            return setOwned(p, Blocks.COBBLESTONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, face));
        }
        @Override public boolean fill(VillageConstruction.Pos p) {
            return clear(p) && !occupied(p) && setOwned(p, Blocks.COBBLESTONE.defaultBlockState());
        }
        /**
         * Flag 18 sends the change to clients and skips neighbour shape updates. Ownership stores
         * the resulting state string, so placed later matches the exact state.
         */
        private boolean setOwned(VillageConstruction.Pos p, BlockState state) {
            // Persistence failures become unchecked and reach tick's handler, which disables
            // growth.
            if (protectedAt(p) || !world.setBlock(pos(p), state, 18)) return false;
            if (construction != null) try {
                construction.roadOwned(world.dimension().identifier().toString(), p,
                        world.getBlockState(pos(p)).toString());
            } catch (IOException failure) { throw new UncheckedIOException(failure); }
            return true;
        }
        /**
         * A support must be owned cobblestone, and a step owned cobblestone stairs facing the same
         * direction as in place.
         */
        @Override public boolean placed(VillageConstruction.Pos p, int dx, int dz, boolean support) {
            if (!loaded(p) || construction == null || !construction.ownsRoad(
                    world.dimension().identifier().toString(), p, world.getBlockState(pos(p)).toString())) return false;
            var state = world.getBlockState(pos(p));
            if (support) return state.is(Blocks.COBBLESTONE);
            Direction face = dx > 0 ? Direction.EAST : dx < 0 ? Direction.WEST
                    : dz > 0 ? Direction.SOUTH : Direction.NORTH;
            return state.is(Blocks.COBBLESTONE_STAIRS) && state.getValue(StairBlock.FACING) == face;
        }
    }

    /**
     * beds is the usable bed count. loaded is false when any chunk in range was unloaded, so the
     * count may be low.
     */
    private record BedCensus(int beds, boolean loaded) {}

    /**
     * Counts head halves only, so each two-block bed counts once.
     */
    private static int bedCount(NativePrefab prefab) {
        return (int) prefab.blocks.values().stream().filter(b -> b.getBlock() instanceof BedBlock
                && b.getValue(BedBlock.PART) == BedPart.HEAD).count();
    }

    /**
     * Counts usable beds within 112 blocks of the centre that are nearer to this village than to
     * any other saved village in the dimension.
     */
    private BedCensus countBeds(ServerLevel world, VillageConstruction.Village v) {
        int beds = 0; boolean loaded = true;
        // Covers the chunks of a 224-block square. For example, centre x 0 gives chunk x from
        // floorDiv(-112, 16) = -7 to 7, so 15 chunks per axis.
        for (int cx = Math.floorDiv(v.x - 112, 16); cx <= Math.floorDiv(v.x + 112, 16); cx++)
            for (int cz = Math.floorDiv(v.z - 112, 16); cz <= Math.floorDiv(v.z + 112, 16); cz++) {
                LevelChunk chunk = world.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) { loaded = false; continue; }
                // Sections whose palette cannot hold a bed are skipped; the rest are scanned once.
                List<BlockPos> positions = new ArrayList<>();
                var sections = chunk.getSections();
                for (int section = 0; section < sections.length; section++) {
                    var blocks = sections[section];
                    if (!blocks.getStates().maybeHas(s -> s.getBlock() instanceof BedBlock)) continue;
                    for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                        var state = blocks.getBlockState(x, y, z);
                        // Section-local coordinates become world coordinates with the section
                        // index times 16 above the level's minimum Y.
                        if (state.getBlock() instanceof BedBlock
                                && state.getValue(BedBlock.PART) == BedPart.HEAD)
                            positions.add(new BlockPos(cx * 16 + x, world.getMinY() + section * 16 + y, cz * 16 + z));
                    }
                }
                for (var p : positions) {
                    // The square is narrowed to a 112-block circle measured horizontally.
                    if (p.distSqr(new BlockPos(v.x, p.getY(), v.z)) > 112D * 112D) continue;
                    BlockState state = world.getBlockState(p);
                    if (!(state.getBlock() instanceof BedBlock)
                            || state.getValue(BedBlock.PART) != BedPart.HEAD) continue;
                    // A usable bed needs a matching foot behind the head with the same facing, and
                    // two non-colliding blocks above both halves.
                    var foot = p.relative(state.getValue(BedBlock.FACING).getOpposite());
                    if (!world.getBlockState(foot).is(state.getBlock())
                            || world.getBlockState(foot).getValue(BedBlock.PART) != BedPart.FOOT
                            || world.getBlockState(foot).getValue(BedBlock.FACING)
                            != state.getValue(BedBlock.FACING)
                            || !world.getBlockState(p.above()).getCollisionShape(world, p.above()).isEmpty()
                            || !world.getBlockState(p.above(2)).getCollisionShape(world, p.above(2)).isEmpty()
                            || !world.getBlockState(foot.above()).getCollisionShape(world, foot.above()).isEmpty()
                            || !world.getBlockState(foot.above(2)).getCollisionShape(world, foot.above(2)).isEmpty())
                        continue;
                    // When villages overlap, each bed goes to its nearest saved village only, so
                    // it is not counted twice.
                    var nearest = ledger.villages().stream()
                            .filter(s -> s.dimension.equals(v.world))
                            .min(Comparator.comparingDouble(s
                                    -> (double) (s.x - p.getX()) * (s.x - p.getX())
                                    + (double) (s.z - p.getZ()) * (s.z - p.getZ())))
                            .orElse(null);
                    if (nearest != null && nearest.id.equals(v.id)) beds++;
                }
            }
        return new BedCensus(beds, loaded);
    }

    private boolean familyBusy(UUID npc) {
        return courtships.values().stream().anyMatch(c -> c.holds(npc));
    }

    /**
     * Marks residents more than 154 blocks off on either axis as returning and walks them toward
     * home. The mark ends within 64 blocks of the centre.
     */
    private void returnResidents(ServerLevel world, VillageConstruction.Village v,
                                 List<Villager> residents, Predicate<Villager> available) {
        for (Villager npc : residents) {
            if (settlers.contains(npc.getUUID())) continue;
            // The box test only adds the mark. A resident inside the box keeps an earlier mark
            // until it is within the 64-block circle.
            if (Math.abs(npc.getX() - v.x) > 154 || Math.abs(npc.getZ() - v.z) > 154)
                returningResidents.add(npc.getUUID());
            if (!returningResidents.contains(npc.getUUID()) || !available.test(npc)
                    || npc.isNoAi() || npc.isSleeping()) continue;
            String key = v.id + "/return/" + npc.getUUID();
            // On arrival the mark and the "/return/" claim are dropped.
            if ((npc.getX() - v.x) * (npc.getX() - v.x)
                    + (npc.getZ() - v.z) * (npc.getZ() - v.z) <= 64D * 64D) {
                returningResidents.remove(npc.getUUID()); release(world, key); continue;
            }
            lampWorkers.remove(npc.getUUID());
            release(world, v.id + "/lamp/" + npc.getUUID());
            // The target is the HOME memory if it is in this dimension, else the top surface at
            // the village centre.
            BlockPos home = npc.getBrain().getMemory(MemoryModuleType.HOME)
                    .filter(p -> p.dimension().equals(world.dimension())).map(p -> p.pos())
                    .orElseGet(() -> new BlockPos(v.x, world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, v.x, v.z), v.z));
            walk(world, key, npc, home);
        }
    }

    /**
     * Manages one courtship per village, timed by the wall clock. A courtship starts only when
     * beginGrowth allows and ends when its partners, time, beds or readiness fail.
     */
    private void supportPopulation(ServerLevel world, VillageConstruction.Village v,
                                   List<Villager> residents, Predicate<Villager> available,
                                   long now) throws IOException {
        Courtship held = courtships.get(v.id);
        List<Villager> pair = new ArrayList<>(2);
        // Adults here have age 0, which excludes babies and villagers on breeding cooldown, and
        // must live in this village.
        List<Villager> adults = residents.stream()
                .filter(n -> !(n instanceof GuardEntity) && n.isAlive() && n.getAge() == 0 && !n.isNoAi()
                        && !n.isSleeping() && available.test(n) && !returningResidents.contains(n.getUUID())
                        && v.id.equals(ledger.residence(QuestController.npcId(n)))).toList();
        if (held != null) {
            pair = adults.stream().filter(n -> held.holds(n.getUUID())).toList();
            // The courtship ends if a partner is missing, 60 seconds have passed, beds no longer
            // exceed the population, or a partner cannot breed. Both lose their breed target.
            if (pair.size() != 2 || now >= held.until() || v.beds <= v.population
                    || pair.stream().anyMatch(n -> !n.canBreed())) {
                courtships.remove(v.id);
                for (Villager npc : residents)
                    if (held.holds(npc.getUUID()))
                        npc.getBrain().eraseMemory(MemoryModuleType.BREED_TARGET);
                return;
            }
        } else {
            // Picks the closest pair within 16 blocks (256 squared). Pairs where either partner
            // cannot breed get a 512 penalty.
            double nearest = Double.POSITIVE_INFINITY;
            for (int i = 0; i < adults.size(); i++) for (int j = i + 1; j < adults.size(); j++) {
                double distance = adults.get(i).distanceToSqr(adults.get(j));
                // For example, a ready pair 10 blocks apart scores 100, while an unready pair 2
                // blocks apart scores 4 + 512 = 516, so the ready pair wins.
                double score = distance + (adults.get(i).canBreed() && adults.get(j).canBreed() ? 0 : 512);
                if (distance <= 256D && score < nearest) { nearest = score; pair = List.of(adults.get(i), adults.get(j)); }
            }
            // Nothing happens unless a pair was found and construction allows growth to begin.
            if (pair.size() != 2 || !construction.beginGrowth(v, now)) return;
            for (Villager npc : pair) {
                lampWorkers.remove(npc.getUUID());
                release(world, v.id + "/lamp/" + npc.getUUID());
                releaseWorker(world, npc.getUUID());
                // Partners that cannot breed yet receive 3 bread, and no courtship starts this
                // pass.
                if (!npc.canBreed()) npc.getInventory().addItem(new ItemStack(Items.BREAD, 3));
            }
            if (pair.stream().anyMatch(n -> !n.canBreed())) return;
            // The courtship lasts 60000 ms from now.
            courtships.put(v.id, new Courtship(pair.getFirst().getUUID(), pair.getLast().getUUID(), now + 60_000L));
        }
        // While the courtship holds, breed targets and idle activity are set again on each pass.
        pair.getFirst().getBrain().setMemory(MemoryModuleType.BREED_TARGET, pair.getLast());
        pair.getLast().getBrain().setMemory(MemoryModuleType.BREED_TARGET, pair.getFirst());
        for (Villager npc : pair) npc.getBrain().setActiveActivityIfPossible(Activity.IDLE);
    }

    /**
     * Claims the villager for the key. Routines let it go, and a different previous holder is
     * released with the rhythm restarted. True within 3 blocks and less than 2 blocks
     * vertically; callers add a closer check.
     */
    private boolean walk(ServerLevel world, String key, Villager builder, BlockPos workplace) {
        routines.release(builder);
        UUID previous = builders.put(key, builder.getUUID());
        // Handing the key to a different villager frees the old holder and restarts the rhythm.
        if (previous != null && !previous.equals(builder.getUUID())) { releaseEntity(world, previous); workCycles.remove(key); }
        builder.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(workplace, 0.55F, 0));
        // distSqr at most 9 means within 3 blocks of the block position.
        return builder.blockPosition().distSqr(workplace) <= 9 && Math.abs(builder.getY() - workplace.getY()) < 2;
    }

    /**
     * Describes the villager's village. observe may create a construction record, and a
     * persistence failure returns a fixed message instead of throwing.
     */
    public String describe(Villager npc) {
        var saved = ledger.village(ledger.residence(QuestController.npcId(npc)));
        if (saved == null) return VillageConstruction.describe(null);
        try {
            var v = construction.observe(saved.id, saved.style, saved.dimension, saved.x,
                    saved.z, saved.prosperity); construction.lightingRequired(v, false);
            // "/3" matches the building limit of 3 set in tick.
            return VillageConstruction.describe(v) + " · Obras: "
                    + v.jobs.stream().filter(j -> !j.complete).count() + "/3 · " + v.waiting;
        } catch (IOException failure) {
            return "Não foi possível salvar o progresso da vila; as obras estão pausadas.";
        }
    }

    /**
     * Only claims other than lamp and return keys count as construction work.
     */
    private boolean constructionBusy(UUID npc) {
        return builders.entrySet().stream().anyMatch(e -> e.getValue().equals(npc)
                && !e.getKey().contains("/lamp/") && !e.getKey().contains("/return/"));
    }

    private void releaseWorker(ServerLevel world, UUID npc) {
        for (var entry : List.copyOf(builders.entrySet()))
            if (entry.getValue().equals(npc)) release(world, entry.getKey());
    }

    /**
     * Drops the claim and rhythm for a key. Street tasks are keyed by village id, so releasing
     * that id also restarts its road rhythm.
     */
    private void release(ServerLevel world, String id) {
        workCycles.remove(id);
        var task = streetTasks.get(id);
        if (task != null) task.rhythm.reset();
        UUID uuid = builders.remove(id);
        // The villager's navigation is cleared only when no other key still holds it.
        if (uuid != null && !builders.containsValue(uuid)) releaseEntity(world, uuid);
    }

    /** Clears transient navigation without disturbing the resident's home or job memories. */
    private void releaseEntity(ServerLevel world, UUID uuid) {
        if (world.getEntity(uuid) instanceof Villager npc) {
            npc.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            npc.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
            npc.getNavigation().stop();
        }
    }

    /** Releases every worker and courting pair and clears transient work state; the ledger is not changed. */
    public void close(MinecraftServer server) {
        routines.close(server);
        VillageSiteGuard.remove(construction);
        for (ServerLevel world : server.getAllLevels())
            for (UUID uuid : builders.values()) releaseEntity(world, uuid);
        for (ServerLevel world : server.getAllLevels())
            for (Courtship held : courtships.values())
                for (UUID uuid : List.of(held.first(), held.second()))
                    if (world.getEntity(uuid) instanceof Villager npc)
                        npc.getBrain().eraseMemory(MemoryModuleType.BREED_TARGET);
        builders.clear(); workCycles.clear(); streetTasks.clear(); lampWorkers.clear();
        pathGestures.clear(); treeGestures.clear(); checkedTreeSites.clear(); townStreets.clear(); courtships.clear();
        returningResidents.clear();
    }

    /**
     * Loads the template without the instance cache and returns only its plan.
     */
    public static VillageConstruction.Blueprint nativeBlueprint(ServerLevel level, String id) {
        return load(level, id).plan;
    }

    public static VillageConstruction.World nativeWorld(ServerLevel level, String id,
                                                        VillageConstruction.Pos origin) {
        return new Port(level, load(level, id), origin);
    }

    public static VillageConstruction.World nativeWorld(ServerLevel level, String id,
                                                        VillageConstruction.Pos origin,
                                                        VillageConstruction construction) {
        return new Port(level, load(level, id), origin, construction);
    }

    /**
     * Cached loading used inside the instance. Missing templates throw IllegalStateException
     * through computeIfAbsent.
     */
    private NativePrefab cachedPrefab(ServerLevel level, String id) {
        return prefabs.computeIfAbsent(id, key -> load(level, key));
    }

    /**
     * Reads a structure template into a plan and block maps. Compact farm ids are read from their
     * source template and then laid out by VillageCompactFarm.
     */
    private static NativePrefab load(ServerLevel level, String id) {
        var template = level.getStructureTemplateManager().get(Identifier.parse(
                VillageCompactFarm.source(id)))
                .orElseThrow(() -> new IllegalStateException("Missing native village prefab: " + id));
        CompoundTag raw = template.save(new CompoundTag());
        // Templates keep one "palette" or several under "palettes". Only the first of several is
        // used.
        var palette = raw.getListOrEmpty("palette");
        if (palette.isEmpty()) palette = raw.getListOrEmpty("palettes").getListOrEmpty(0);
        Map<VillageConstruction.Pos, BlockState> blocks = new HashMap<>();
        Map<VillageConstruction.Pos, CompoundTag> data = new HashMap<>();
        List<VillageConstruction.Cell> cells = new ArrayList<>();
        for (CompoundTag b : raw.getListOrEmpty("blocks").compoundStream().toList()) {
            var coord = b.getListOrEmpty("pos");
            var p = new VillageConstruction.Pos(coord.getIntOr(0, 0), coord.getIntOr(1, 0), coord.getIntOr(2, 0));
            BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK,
                    palette.getCompoundOrEmpty(b.getIntOr("state", 0)));
            CompoundTag nbt = b.getCompoundOrEmpty("nbt").copy();
            // Jigsaw connectors are replaced by their final state, which defaults to air and is
            // then skipped. Their NBT is dropped.
            if (state.is(Blocks.JIGSAW)) {
                try {
                    state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK,
                            nbt.getStringOr("final_state", "minecraft:air"), false).blockState();
                } catch (CommandSyntaxException bad) {
                    throw new IllegalStateException("Invalid prefab connector", bad);
                }
                nbt = new CompoundTag();
            }
            // Air, structure voids and structure blocks are not part of the plan.
            if (state.isAir() || state.is(Blocks.STRUCTURE_VOID)
                    || state.is(Blocks.STRUCTURE_BLOCK)) continue;
            // Container contents and loot keys are removed, so placed block entities start without
            // items or loot tables.
            nbt.remove("Items");
            nbt.remove("LootTable");
            nbt.remove("LootTableSeed");
            blocks.put(p, state);
            if (!nbt.isEmpty()) data.put(p, nbt);
            cells.add(new VillageConstruction.Cell(p.x(), p.y(), p.z(), state.toString()));
        }
        var size = template.getSize();
        // The fingerprint covers the whole raw template NBT, so any template change alters it.
        var blueprint = new VillageConstruction.Blueprint(id,
                VillageConstruction.fingerprint(raw.toString()), size.getX(), size.getY(),
                size.getZ(), cells);
        // Compact farms use their own layout and carry no block-entity data.
        if (VillageCompactFarm.compact(id)) {
            var compact = VillageCompactFarm.layout(id, blueprint.fingerprint(), blocks.values());
            return new NativePrefab(compact.plan(), compact.blocks(), Map.of());
        }
        return new NativePrefab(blueprint, blocks, data);
    }

    private static BlockPos pos(VillageConstruction.Pos p) { return new BlockPos(p.x(), p.y(), p.z()); }

    /**
     * Any entity other than dropped items and experience orbs inside the block's box counts as an
     * obstruction.
     */
    private static boolean obstruction(ServerLevel world, BlockPos p) {
        return world.getEntities((Entity)null, new AABB(p)).stream().anyMatch(e
                -> !(e instanceof ItemEntity)
                && !(e instanceof ExperienceOrb));
    }

    /**
     * Adapts the live level to building one template at one origin. Local positions are the world
     * position minus origin. Without a construction store, fruit, irrigation and dry-soil
     * allowances are off and lights are never owned.
     */
    private static final class Port implements VillageConstruction.World {
        private final ServerLevel world; private final NativePrefab prefab;
        private final VillageConstruction.Pos origin; private final VillageConstruction construction;
        Port(ServerLevel world, NativePrefab prefab, VillageConstruction.Pos origin) {
            this(world, prefab, origin, null);
        }
        Port(ServerLevel world, NativePrefab prefab, VillageConstruction.Pos origin,
             VillageConstruction construction) {
            this.world = world; this.prefab = prefab; this.origin = origin; this.construction = construction;
        }
        @Override public boolean protectedAt(VillageConstruction.Pos p) {
            return VillageTerrainEdits.protectedAt(world, construction, p);
        }
        @Override public boolean ownedLight(VillageConstruction.Pos p) {
            return construction != null && construction.ownsLight(
                    world.dimension().identifier().toString(), p, read(p))
                    && world.getFluidState(pos(p)).isEmpty() && world.getBlockEntity(pos(p)) == null;
        }
        @Override public boolean removeLight(VillageConstruction.Pos p) {
            if (!ownedLight(p) || occupied(p)
                    || !world.setBlock(pos(p), Blocks.AIR.defaultBlockState(), 3)) return false;
            try { construction.lightRemoved(world.dimension().identifier().toString(), p); }
            catch (IOException failure) { throw new UncheckedIOException(failure); }
            return true;
        }
        /**
         * Returns null outside the height range or in unloaded chunks, "air" for air without
         * fluid, and otherwise the token from VillageTreeWorld.
         */
        @Override public String read(VillageConstruction.Pos p) {
            BlockPos pos = pos(p);
            if (p.y() < world.getMinY() || p.y() >= world.getMaxY() || !world.hasChunkAt(pos)) return null;
            BlockState state = world.getBlockState(pos);
            return state.isAir() && state.getFluidState().isEmpty() ? "air" : VillageTreeWorld.token(state);
        }
        @Override public boolean matches(VillageConstruction.Pos p, String expected, String actual) {
            return matchesNative(p, expected, actual, false);
        }
        @Override public boolean matchesReadOnly(VillageConstruction.Pos p,
                                                 String expected, String actual) {
            return matchesNative(p, expected, actual, true);
        }
        /**
         * Decides whether a live block satisfies a planned cell, allowing the usual in-use
         * changes. readOnly skips protection checks and compares planned water by block only.
         */
        private boolean matchesNative(VillageConstruction.Pos p, String expected,
                                      String actual, boolean readOnly) {
            if (Objects.equals(expected, actual)) return true;
            // Planned air still matches when a pumpkin or melon from this farm's stem grew there.
            if ("air".equals(expected) && (readOnly || !protectedAt(p)) && nativeFruit(p)) return true;
            var local = new VillageConstruction.Pos(p.x() - origin.x(), p.y() - origin.y(), p.z() - origin.z());
            BlockState planned = prefab.blocks.get(local);
            // The expected string must be this template's planned state at that cell, and the cell
            // must have been readable.
            if (planned == null || !planned.toString().equals(expected)
                    || (!readOnly && protectedAt(p)) || actual == null) return false;
            // Planned dirt or grass accepts either of the two.
            if ((planned.is(Blocks.GRASS_BLOCK) || planned.is(Blocks.DIRT))
                    && (Blocks.DIRT.defaultBlockState().toString().equals(actual)
                    || Blocks.GRASS_BLOCK.defaultBlockState().toString().equals(actual))) return true;
            BlockState live = world.getBlockState(pos(p));
            // A planned stem whose grown fruit sits on its cell still matches.
            if ((planned.is(Blocks.PUMPKIN_STEM) || planned.is(Blocks.MELON_STEM)) && nativeFruit(p))
                return true;
            // Planned farmland under a grown fruit matches when it shows as dirt or grass.
            if (planned.is(Blocks.FARMLAND) && (live.is(Blocks.DIRT) || live.is(Blocks.GRASS_BLOCK))
                    && nativeFruit(p.add(0, 1, 0))) return true;
            // A planned stem matches an attached stem only while it faces the right fruit.
            if ((planned.is(Blocks.PUMPKIN_STEM) && live.is(Blocks.ATTACHED_PUMPKIN_STEM))
                    || (planned.is(Blocks.MELON_STEM) && live.is(Blocks.ATTACHED_MELON_STEM))) {
                Block fruit = planned.is(Blocks.PUMPKIN_STEM) ? Blocks.PUMPKIN : Blocks.MELON;
                return world.getBlockState(pos(p).relative(live.getValue(
                        BlockStateProperties.HORIZONTAL_FACING))).is(fruit);
            }
            if (live.getBlock() != planned.getBlock()) return false;
            // Read-only checks accept any water level.
            if (readOnly && planned.is(Blocks.WATER)) return live.is(Blocks.WATER);
            // Open, powered and occupied states change in use and are not compared.
            for (var property : List.of(BlockStateProperties.OPEN, BlockStateProperties.POWERED,
                    BlockStateProperties.OCCUPIED))
                if (live.hasProperty(property) && planned.hasProperty(property))
                    live = live.setValue(property, planned.getValue(property));
            // For crops and stems the planned age is copied into the live state before comparing,
            // so growth does not break a match.
            if (planned.getBlock() instanceof CropBlock
                    || planned.getBlock() instanceof StemBlock) {
                for (var property : planned.getProperties())
                    if (property.getName().equals("age"))
                        return cropState(live, planned, property).equals(planned);
            }
            // Farmland moisture is ignored in the same way.
            if (planned.is(Blocks.FARMLAND)) {
                for (var property : planned.getProperties())
                    if (property.getName().equals("moisture"))
                        return cropState(live, planned, property).equals(planned);
            }
            return live.equals(planned);
        }
        /**
         * True when a pumpkin or melon at p grew from a stem of this farm. The plan must have soil
         * below it and an adjacent stem cell that is either fully grown or attached toward p.
         */
        private boolean nativeFruit(VillageConstruction.Pos p) {
            if (construction == null) return false;
            BlockState live = world.getBlockState(pos(p));
            Block stem = live.is(Blocks.PUMPKIN) ? Blocks.PUMPKIN_STEM
                    : live.is(Blocks.MELON) ? Blocks.MELON_STEM : null;
            if (stem == null) return false;
            BlockState below = prefab.blocks.get(new VillageConstruction.Pos(
                    p.x() - origin.x(), p.y() - origin.y() - 1, p.z() - origin.z()));
            // The planned block under the fruit must be dirt, grass or farmland.
            if (below == null || (!below.is(Blocks.DIRT) && !below.is(Blocks.GRASS_BLOCK)
                    && !below.is(Blocks.FARMLAND))) return false;
            for (Direction side : Direction.Plane.HORIZONTAL) {
                var neighbor = p.add(side.getStepX(), 0, side.getStepZ());
                BlockState planned = prefab.blocks.get(new VillageConstruction.Pos(
                        neighbor.x() - origin.x(), neighbor.y() - origin.y(), neighbor.z() - origin.z()));
                if (planned == null || !planned.is(stem)) continue;
                BlockState growing = world.getBlockState(pos(neighbor));
                // Age 7 is the fully grown stem state checked here.
                boolean linked = (growing.is(stem)
                        && growing.getValue(StemBlock.AGE) == 7)
                        || ((stem == Blocks.PUMPKIN_STEM ? growing.is(Blocks.ATTACHED_PUMPKIN_STEM)
                        : growing.is(Blocks.ATTACHED_MELON_STEM))
                        && pos(neighbor).relative(growing.getValue(
                        BlockStateProperties.HORIZONTAL_FACING)).equals(pos(p)));
                if (!linked) continue;
                // The fruit counts only if a farm job at this origin has already placed that stem.
                for (var village : construction.villages())
                    if (village.world.equals(world.dimension().identifier().toString()))
                        for (var job : village.jobs)
                            if (job.farm && job.origin.equals(origin)
                                    && job.prefab.id().equals(prefab.plan.id()))
                                for (int i = 0; i < job.cursor; i++) {
                                    var cell = job.prefab.cells().get(job.placementOrder.isEmpty()
                                            ? i : job.placementOrder.get(i));
                                    if (job.origin.add(cell.x(), cell.y(), cell.z()).equals(neighbor)
                                            && cell.block().equals(planned.toString())) return true;
                                }
            }
            return false;
        }
        /**
         * Besides the default test, live water that belongs to this farm and plain soil under
         * planned farmland are also ready for placement.
         */
        @Override public boolean readyToPlace(VillageConstruction.Pos p, String expected) {
            return VillageConstruction.World.super.readyToPlace(p, expected) || irrigationFlow(p, expected)
                    || dryFieldSoil(p, expected);
        }
        @Override public boolean keepEmbeddedSoil(VillageConstruction.Pos p, String expected) {
            // Compact farms keep natural soil at base level where the plan has farmland.
            BlockState planned = prefab.blocks.get(new VillageConstruction.Pos(p.x() - origin.x(),
                    p.y() - origin.y(), p.z() - origin.z()));
            return VillageCompactFarm.compact(prefab.plan.id()) && p.y() == origin.y()
                    && planned != null && planned.is(Blocks.FARMLAND)
                    && planned.toString().equals(expected) && soil(p);
        }
        /**
         * True when planned farmland may be made from live soil: dirt or grass, or any natural
         * soil for compact farms, free of fluid and block entities, for an unfinished farm job at
         * this origin.
         */
        private boolean dryFieldSoil(VillageConstruction.Pos p, String expected) {
            if (construction == null || protectedAt(p) || read(p) == null) return false;
            BlockState planned = prefab.blocks.get(new VillageConstruction.Pos(p.x() - origin.x(),
                    p.y() - origin.y(), p.z() - origin.z()));
            BlockState live = world.getBlockState(pos(p));
            // The soil check applies only while a matching unfinished farm job exists in this
            // dimension.
            return planned != null && planned.is(Blocks.FARMLAND) && planned.toString().equals(expected)
                    && (live.is(Blocks.DIRT) || live.is(Blocks.GRASS_BLOCK)
                    || VillageCompactFarm.compact(prefab.plan.id()) && naturalSoil(live))
                    && world.getFluidState(pos(p)).isEmpty() && world.getBlockEntity(pos(p)) == null
                    && construction.villages().stream()
                    .filter(v -> v.world.equals(world.dimension().identifier().toString()))
                    .flatMap(v -> v.jobs.stream())
                    .anyMatch(j -> j.farm && !j.complete && j.origin.equals(origin)
                    && j.prefab.id().equals(prefab.plan.id()));
        }
        @Override public boolean repairablePrefab(VillageConstruction.Pos p,
                                                  String expected, String actual) {
            return VillageConstruction.World.super.repairablePrefab(p, expected, actual)
                    || dryFieldSoil(p, expected);
        }
        /**
         * Runs a breadth-first walk over the connected water from p in all six directions.
         */
        private boolean irrigationFlow(VillageConstruction.Pos p, String expected) {
            // Live water on a planned water or farmland cell is accepted when its connected body stays
            // inside the plan and this farm either placed part of it or has already observed it.
            if (construction == null || protectedAt(p) || read(p) == null
                    || !world.getBlockState(pos(p)).is(Blocks.WATER)
                    || world.getBlockEntity(pos(p)) != null) return false;
            var local = new VillageConstruction.Pos(p.x() - origin.x(), p.y() - origin.y(),
                    p.z() - origin.z());
            BlockState planned = prefab.blocks.get(local);
            if (planned == null || (!planned.is(Blocks.WATER) && !planned.is(Blocks.FARMLAND))
                    || !planned.toString().equals(expected)) return false;
            // Only an unfinished farm job whose ground work is done and which has placed a water
            // cell still matching qualifies.
            var job = construction.villages().stream()
                    .filter(v -> v.world.equals(world.dimension().identifier().toString()))
                    .flatMap(v -> v.jobs.stream())
                    .filter(j -> j.farm && !j.complete && j.origin.equals(origin)
                    && j.prefab.id().equals(prefab.plan.id()) && j.groundCursor == j.ground.size()
                    && IntStream.range(0, j.cursor).mapToObj(i -> j.prefab.cells().get(
                    j.placementOrder.isEmpty() ? i : j.placementOrder.get(i)))
                    .anyMatch(c -> c.block().contains("Block{minecraft:water}")
                    && matchesReadOnly(j.origin.add(c.x(), c.y(), c.z()), c.block(),
                    read(j.origin.add(c.x(), c.y(), c.z())))))
                    .findFirst().orElse(null);
            if (job == null) return false;
            // reached holds every cell visited, including the non-water cells where the walk
            // stopped.
            var reached = new HashSet<VillageConstruction.Pos>();
            var queue = new ArrayDeque<VillageConstruction.Pos>(); queue.add(p);
            boolean started = false, previouslyProven = true;
            while (!queue.isEmpty()) {
                var at = queue.removeFirst();
                if (!reached.add(at)) continue;
                // The walk gives up once it visits more cells than the plan has. For example, a
                // 40-cell plan stops at 41. It also gives up on any unreadable cell.
                if (reached.size() > prefab.plan.cells().size() || read(at) == null) return false;
                if (!world.getBlockState(pos(at)).is(Blocks.WATER)) continue;
                BlockState target = prefab.blocks.get(new VillageConstruction.Pos(
                        at.x() - origin.x(), at.y() - origin.y(), at.z() - origin.z()));
                if (target == null || (!target.is(Blocks.WATER) && !target.is(Blocks.FARMLAND))
                        || (protectedAt(at) && !target.is(Blocks.WATER))) return false;
                // previouslyProven stays true only if every water cell's local "x,y,z" key was
                // stored earlier as observed irrigation.
                previouslyProven &= job.irrigationWater != null && job.irrigationWater.containsKey(
                        (at.x() - origin.x()) + "," + (at.y() - origin.y()) + ","
                                + (at.z() - origin.z()));
                // started becomes true if any planned water cell in the body is one this job has
                // already placed.
                for (int i = 0; i < job.cursor; i++) {
                    var c = job.prefab.cells().get(job.placementOrder.isEmpty() ? i
                            : job.placementOrder.get(i));
                    if (target.is(Blocks.WATER) && at.equals(job.origin.add(c.x(), c.y(), c.z())))
                        started = true;
                }
                // An unreadable neighbour fails the whole check, so a body that reaches unloaded
                // chunks or the height limits is never accepted.
                for (Direction side : Direction.values()) {
                    var next = at.add(side.getStepX(), side.getStepY(), side.getStepZ());
                    if (read(next) == null) return false;
                    if (world.getBlockState(pos(next)).is(Blocks.WATER)) queue.addLast(next);
                }
            }
            // An accepted body's unprotected water cells are recorded, so later checks can accept
            // it through previouslyProven.
            if (started || previouslyProven) {
                Map<VillageConstruction.Pos, String> observations = new HashMap<>();
                for (var at : reached) {
                    if (world.getBlockState(pos(at)).is(Blocks.WATER) && !protectedAt(at))
                        observations.put(at, read(at));
                }
                try { construction.irrigationObserved(job, observations); }
                catch (IOException failure) { throw new UncheckedIOException(failure); }
            }
            return started || previouslyProven;
        }
        /**
         * Copies one property from planned into live. The generic bound lets setValue accept the
         * property type.
         */
        private static <T extends Comparable<T>> BlockState cropState(
                BlockState live, BlockState planned, Property<T> property) {
            return live.setValue(property, planned.getValue(property));
        }
        /**
         * Any unprotected cell that the template places may be repaired after removal.
         */
        @Override public boolean repairRemovedPrefab(VillageConstruction.Pos p) {
            return !protectedAt(p) && prefab.blocks.containsKey(new VillageConstruction.Pos(
                    p.x() - origin.x(), p.y() - origin.y(), p.z() - origin.z()));
        }
        @Override public boolean reuseTerrainEdits() { return true; }
        /**
         * Only the three layers from origin height upward are considered, and only unprotected,
         * readable cells.
         */
        @Override public boolean clearAddedSoil(VillageConstruction.Pos p) {
            if (p.y() < origin.y() || p.y() >= origin.y() + 3
                    || protectedAt(p) || read(p) == null) return false;
            BlockState planned = prefab.blocks.get(new VillageConstruction.Pos(
                    p.x() - origin.x(), p.y() - origin.y(), p.z() - origin.z()));
            // Soil the plan itself calls for is kept; other soil here may be removed.
            if (planned != null && (planned.is(Blocks.DIRT) || planned.is(Blocks.GRASS_BLOCK)
                    || VillageGround.granular(planned))) return false;
            // Live dirt or grass may be cleared, and other granular ground only when it is natural
            // soil on a foundation.
            BlockState live = world.getBlockState(pos(p));
            return live.is(Blocks.DIRT) || live.is(Blocks.GRASS_BLOCK)
                    || VillageGround.granular(live) && soil(p);
        }
        @Override public boolean foundation(VillageConstruction.Pos p) {
            // Only a stable full block without fluid or a block entity counts as a footing.
            BlockPos pos = pos(p);
            return world.hasChunkAt(pos) && p.y() >= world.getMinY()
                    && world.getBlockState(pos).isCollisionShapeFullBlock(world, pos)
                    && world.getFluidState(pos).isEmpty() && world.getBlockEntity(pos) == null
                    && VillageGround.stable(world, pos);
        }
        @Override public boolean walkingSupport(VillageConstruction.Pos p) {
            // Dirt paths also carry a walker although they are not full blocks.
            if (foundation(p)) return true;
            if (read(p) == null) return false;
            BlockPos position = pos(p);
            return world.getBlockState(position).is(Blocks.DIRT_PATH)
                    && world.getFluidState(position).isEmpty()
                    && world.getBlockEntity(position) == null;
        }
        private static boolean naturalSoil(BlockState state) {
            return VillageGround.soil(state);
        }
        @Override public boolean soil(VillageConstruction.Pos p) {
            return !protectedAt(p) && read(p) != null && foundation(p)
                    && naturalSoil(world.getBlockState(pos(p)));
        }
        private static boolean rockyGround(BlockState state) {
            return state.is(Blocks.STONE) || state.is(Blocks.GRANITE) || state.is(Blocks.DIORITE)
                    || state.is(Blocks.ANDESITE) || state.is(Blocks.DEEPSLATE)
                    || state.is(Blocks.TUFF) || state.is(Blocks.CALCITE) || state.is(Blocks.COBBLESTONE);
        }
        /**
         * Fill may rest on unprotected natural soil or rock that forms a stable foundation.
         */
        @Override public boolean fillSupport(VillageConstruction.Pos p) {
            return !protectedAt(p) && read(p) != null && foundation(p)
                    && (naturalSoil(world.getBlockState(pos(p)))
                    || rockyGround(world.getBlockState(pos(p))));
        }
        @Override public String fillMaterial(VillageConstruction.Pos p) {
            // Earth support yields dirt fill, otherwise cobblestone. An unsuitable support yields
            // null.
            return !fillSupport(p) ? null : (VillageGround.earth(world.getBlockState(pos(p)))
                    ? Blocks.DIRT : Blocks.COBBLESTONE).defaultBlockState().toString();
        }
        /**
         * Picks the fill from the nearest ring around the surface column in which earth or rock
         * wins. Ring 2 is used only if ring 1 gave no samples, and a tie uses the support's own
         * material.
         */
        @Override public String fillMaterial(VillageConstruction.Pos support,
                                             VillageConstruction.Pos surface) {
            if (!fillSupport(support)) return null;
            // Use whichever of earth or rock dominates the nearest one or two rings around the column.
            for (int ring = 1; ring <= 2; ring++) {
                int earth = 0, rock = 0;
                // Only the columns on the ring's edge are sampled: 8 for ring 1 and 16 for ring 2.
                for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    // Each column is scanned from 2 above to 2 below for the top supporting block
                    // with no foundation above it. Only that block is counted.
                    for (int dy = 2; dy >= -2; dy--) {
                        var at = surface.add(dx, dy, dz);
                        if (read(at) == null) break;
                        if (fillSupport(at) && !foundation(at.add(0, 1, 0))) {
                            if (VillageGround.earth(world.getBlockState(pos(at)))) earth++;
                            else rock++;
                            break;
                        }
                    }
                }
                // For example, 5 earth and 3 rock in ring 1 give dirt. 4 and 4 stops the search
                // and falls back to the support's material.
                if (earth != rock) return (earth > rock ? Blocks.DIRT
                        : Blocks.COBBLESTONE).defaultBlockState().toString();
                if (earth + rock > 0) break;
            }
            return fillMaterial(support);
        }
        @Override public boolean matchesFill(VillageConstruction.Pos p, String expected, String actual) {
            return Objects.equals(expected, actual) || soil(p);
        }
        /**
         * Applies one levelling change only if the cell still reads as before, is unprotected and
         * has no entity.
         */
        @Override public boolean level(VillageConstruction.Pos p, String before, String after) {
            if (protectedAt(p) || occupied(p) || !Objects.equals(before, read(p))) return false;
            if ("air".equals(after))
                // Soil is removed only while no entity stands on it.
                return !occupied(p.add(0, 1, 0)) && soil(p)
                        && world.setBlock(pos(p), Blocks.AIR.defaultBlockState(), 3);
            // Only dirt or cobblestone may be filled, into air resting on valid fill support.
            Block fill = after.equals(Blocks.DIRT.defaultBlockState().toString()) ? Blocks.DIRT
                    : after.equals(Blocks.COBBLESTONE.defaultBlockState().toString())
                    ? Blocks.COBBLESTONE : null;
            return "air".equals(before) && fill != null && fillSupport(p.add(0, -1, 0))
                    && world.setBlock(pos(p), fill.defaultBlockState(), 3);
        }
        @Override public boolean occupied(VillageConstruction.Pos p) { return VillageGrowth.obstruction(world, pos(p)); }
        /**
         * Places the planned state only into air, or into water or soil that irrigationFlow or
         * dryFieldSoil accepts. The block string must equal the plan's state at that cell.
         */
        @Override public boolean place(VillageConstruction.Pos p, String block) {
            if (protectedAt(p) || (!"air".equals(read(p))
                    && !irrigationFlow(p, block) && !dryFieldSoil(p, block))) return false;
            var local = new VillageConstruction.Pos(p.x() - origin.x(), p.y() - origin.y(), p.z() - origin.z());
            BlockState state = prefab.blocks.get(local);
            if (state == null || !state.toString().equals(block)) return false;
            BlockPos pos = pos(p);
            // Flag 18 sends the change to clients without neighbour shape updates.
            if (!world.setBlock(pos, state, 18)) return false;
            // Water placed for an unfinished farm gets a scheduled fluid tick 5 ticks later, so it
            // starts flowing.
            if (state.is(Blocks.WATER) && construction != null && construction.villages().stream()
                    .filter(v -> v.world.equals(world.dimension().identifier().toString()))
                    .flatMap(v -> v.jobs.stream())
                    .anyMatch(j -> j.farm && !j.complete && j.origin.equals(origin)
                    && j.prefab.id().equals(prefab.plan.id())))
                world.scheduleTick(pos, Fluids.WATER, 5);
            // Stored block-entity data is loaded from a copy, so the cached template data is not
            // modified.
            BlockEntity entity = world.getBlockEntity(pos);
            CompoundTag data = prefab.data.get(local);
            if (entity != null && data != null)
                entity.loadWithComponents(TagValueInput.create(
                        ProblemReporter.DISCARDING,
                        world.registryAccess(), data.copy()));
            return true;
        }
    }
}
