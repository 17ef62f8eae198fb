/*
 * Produces villager children at night in house beds. Each call outside work hours groups sleeping
 * adults by the house their bed lies in. It asks VillageFamilies which pairs in each house may
 * have a child that night. It spawns a native offspring only when a vacant home bed can be
 * reserved and a clear spot with a reachable path to it is found. A spawned child takes its UUID
 * from families.claim, gets the bed as its home memory, and joins the first parent's village in
 * the ledger. Skip reasons go to the waiting consumer, and the call returns how many children were
 * added.
 */
package com.peldenor.minecraft;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

public final class VillageBirths {
    private VillageBirths() {
    }

    /**
     * Same as the full overload, discarding skip reasons.
     */
    public static int tick(ServerLevel level, VillageConstruction engine,
                           QuestLedger ledger, VillageFamilies families) throws IOException {
        return tick(level, engine, ledger, families, reason -> {
        });
    }

    public static int tick(ServerLevel level, VillageConstruction engine,
                           QuestLedger ledger, VillageFamilies families,
                           Consumer<String> waiting) throws IOException {
        if (VillageGrowth.workDay(level)) {
            return 0;
        }
        String world = level.dimension().identifier().toString();
        // Night index shifted by 12000 ticks so one evening-to-morning span shares a number. Clock
        // 12000 to 35999 is night 0, 36000 is night 1, and 11999 gives floorDiv(-1, 24000) = -1.
        long night = Math.floorDiv(level.getDefaultClockTime() - 12000L, 24000L);
        // Sorted keys make houses be processed in a fixed order each tick.
        TreeMap<String, List<Villager>> houses = new TreeMap<>();
        for (Entity entity : level.getAllEntities()) {
            // Only living, sleeping, non-guard adults with age exactly 0 qualify; parents set to
            // age 6000 below are excluded until that age returns to zero.
            if (!(entity instanceof Villager adult) || adult instanceof GuardEntity
                    || !adult.isAlive()
                    || adult.isBaby() || adult.getAge() != 0 || !adult.isSleeping()) {
                continue;
            }
            BlockPos bed = adult.getSleepingPos().orElse(null);
            // The sleeping position must be loaded and still be a bed block.
            if (bed == null || !level.hasChunkAt(bed)
                    || !(level.getBlockState(bed).getBlock() instanceof BedBlock)) {
                continue;
            }
            // Adults whose bed is in no recognised house are ignored.
            String house = house(level, engine, bed);
            if (house != null) {
                houses.computeIfAbsent(house, key -> new ArrayList<>()).add(adult);
            }
        }
        int born = 0;
        for (Map.Entry<String, List<Villager>> entry : houses.entrySet()) {
            List<Villager> adults = entry.getValue();
            // VillageFamilies receives the world, house key, night and the adults' UUID strings,
            // and returns the pairs allowed to breed.
            for (VillageFamilies.Pair pair : families.observe(world, entry.getKey(), night,
                    adults.stream().map(Villager::getUUID).map(UUID::toString).toList())) {
                Villager first = adults.stream()
                        .filter(npc -> npc.getUUID().toString().equals(pair.first()))
                        .findFirst().orElse(null);
                Villager second = adults.stream()
                        .filter(npc -> npc.getUUID().toString().equals(pair.second()))
                        .findFirst().orElse(null);
                // Both partners must still be among this house's sleepers and asleep.
                if (first == null || second == null || !first.isSleeping()
                        || !second.isSleeping()) {
                    continue;
                }
                Villager baby = first.getBreedOffspring(level, second);
                if (baby == null) {
                    waiting.accept("native child unavailable");
                    continue;
                }
                // A negative age marks the child as a baby that grows up as the age counts toward
                // zero.
                baby.setAge(-24000);
                // May be null when no clear spot lies within five blocks of the first parent.
                BlockPos nearParents = spawnPoint(level, engine, first.blockPosition(), baby);
                // Spawn point picked while testing paths to the claimed home.
                BlockPos[] chosen = {nearParents};
                baby.setOnGround(true);
                // take reserves the first home POI within 48 blocks of the first parent that
                // passes the predicate. The finally block releases it unless the baby was added.
                Optional<BlockPos> bed = level.getPoiManager().take(
                        poi -> poi.is(PoiTypes.HOME), (type, position) -> {
                            // Rejects unloaded, non-bed, already occupied, or non-house beds.
                            if (!level.hasChunkAt(position)
                                    || !(level.getBlockState(position).getBlock() instanceof BedBlock)
                                    || level.getBlockState(position).getValue(BedBlock.OCCUPIED)
                                    || house(level, engine, position) == null) {
                                return false;
                            }
                            // Tries the spot near the parents first, then one near the bed itself.
                            // The baby is moved there so the path search starts from that spot.
                            for (BlockPos point : new BlockPos[] {nearParents,
                                    spawnPoint(level, engine, position, baby)}) {
                                if (point == null) {
                                    continue;
                                }
                                baby.snapTo(point.getX() + 0.5D, point.getY(),
                                        point.getZ() + 0.5D, 0f, 0f);
                                Path path = baby.getNavigation()
                                        .createPath(position, type.value().validRange(), 48);
                                if (path != null && path.canReach()) {
                                    chosen[0] = point;
                                    return true;
                                }
                            }
                            waiting.accept("no safe spawn with a native path to home: " + position);
                            return false;
                        }, first.blockPosition(), 48);
                // The failure reason includes how many home POIs within 48 blocks still have
                // space.
                if (bed.isEmpty()) {
                    waiting.accept("no vacant reachable home POI; free=" + level.getPoiManager()
                            .getCountInRange(poi -> poi.is(PoiTypes.HOME),
                                    first.blockPosition(), 48,
                                    PoiManager.Occupancy.HAS_SPACE));
                    continue;
                }
                // Stays false on every skip or exception before the baby is in the level, which
                // triggers the bed release.
                boolean added = false;
                try {
                    // A null id means the pair cannot claim a child now; the reserved bed is
                    // released.
                    UUID id = families.claim(pair);
                    if (id == null) {
                        continue;
                    }
                    // Set by the predicate, and non-null whenever take returned a bed.
                    BlockPos spawn = chosen[0];
                    baby.setUUID(id);
                    baby.snapTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0f, 0f);
                    baby.getBrain().setMemory(MemoryModuleType.HOME,
                            GlobalPos.of(level.dimension(), bed.get()));
                    level.addFreshEntityWithPassengers(baby);
                    added = baby.isAddedToLevel();
                    if (!added) {
                        continue;
                    }
                    // Positive age puts both parents on a cooldown that keeps them out of later
                    // ticks.
                    first.setAge(6000);
                    second.setAge(6000);
                    level.broadcastEntityEvent(baby, (byte) 12);
                    born++;
                    // The child inherits the first parent's residence; with no known village no
                    // residency is written.
                    String residence = ledger.residence(QuestController.npcId(first));
                    QuestLedger.Village city = ledger.village(residence);
                    if (city != null) {
                        ledger.transaction(() -> {
                            ledger.resident(baby.getUUID().toString(), city.id,
                                    city.dimension, city.style, city.x, city.z);
                            return true;
                        });
                    }
                } finally {
                    if (!added) {
                        level.getPoiManager().release(bed.get());
                    }
                }
            }
        }
        return born;
    }

    /**
     * Identifies the house containing a bed, or null. Construction jobs in the same world are
     * checked first using half-open boxes: origin x 10, width 7 covers x 10 to 16. The first job
     * box containing the bed decides alone: a complete, non-civic, non-lighting job gives a
     * village house key, and any other job gives null. Otherwise the bed must lie in a native
     * village piece whose element description contains "/houses/".
     */
    private static String house(ServerLevel level, VillageConstruction engine, BlockPos bed) {
        String world = level.dimension().identifier().toString();
        for (VillageConstruction.Village village : engine.villages()) {
            if (!village.world.equals(world)) {
                continue;
            }
            for (var job : village.jobs) {
                if (bed.getX() >= job.origin.x()
                        && bed.getX() < job.origin.x() + job.prefab.width()
                        && bed.getY() >= job.origin.y()
                        && bed.getY() < job.origin.y() + job.prefab.height()
                        && bed.getZ() >= job.origin.z()
                        && bed.getZ() < job.origin.z() + job.prefab.depth()) {
                    return job.complete && !job.civic && !job.lightingOnly
                            ? village.id + "/house/" + job.origin : null;
                }
            }
        }
        var start = level.structureManager().getStructureWithPieceAt(bed, StructureTags.VILLAGE);
        if (start.isValid()) {
            for (var piece : start.getPieces()) {
                if (piece.getBoundingBox().isInside(bed)
                        && piece instanceof PoolElementStructurePiece pool
                        && pool.getElement().toString().contains("/houses/")) {
                    return world + "/native-house/" + piece.getBoundingBox();
                }
            }
        }
        return null;
    }

    /**
     * Searches square rings of radius 1 to 5 around center, one block below to one above. It
     * returns the first cell with two air blocks, no fluid, a collidable floor, and a body box
     * outside construction zones, free of blocks and entities. Ring 1 offers 8 columns times 3
     * heights, 24 candidates. It returns null when none fits.
     */
    private static BlockPos spawnPoint(ServerLevel level, VillageConstruction engine,
                                       BlockPos center, Villager baby) {
        List<VillageSites.Box> zones = VillageSites.zones(engine,
                level.dimension().identifier().toString());
        for (int ring = 1; ring <= 5; ring++) {
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    // Keeps only the ring's perimeter so nearer rings are searched first.
                    if (Math.max(Math.abs(x), Math.abs(z)) != ring) {
                        continue;
                    }
                    for (int dy = -1; dy <= 1; dy++) {
                        BlockPos p = center.offset(x, dy, z);
                        if (!level.hasChunkAt(p) || !level.getBlockState(p).isAir()
                                || !level.getBlockState(p.above()).isAir()
                                || !level.getFluidState(p).isEmpty()
                                || level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) {
                            continue;
                        }
                        // A 0.6-wide, one-block-tall box centred in the cell.
                        AABB body = new AABB(p.getX() + 0.2D, p.getY(), p.getZ() + 0.2D,
                                p.getX() + 0.8D, p.getY() + 1D, p.getZ() + 0.8D);
                        if (VillageSites.inside(zones, VillageSiteGuard.box(body))
                                || !level.noCollision(baby, body)
                                || !level.getEntities(baby, body).isEmpty()) {
                            continue;
                        }
                        return p;
                    }
                }
            }
        }
        return null;
    }
}
