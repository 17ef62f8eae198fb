/*
 * Keeps the reserved construction zones of each VillageConstruction engine per server level and
 * applies them to mobs. An engine is registered by refresh, which must be called again whenever
 * its revision may have changed. zones merges the registered engines' boxes for one level and
 * caches the result until registrations change. Movement is clipped through VillageSites.clip,
 * path nodes are tested with a PathSnapshot, and tick sends a mob found inside a zone towards a
 * free spot just outside it. Zones a mob already touches never block it, so it can leave them.
 */
package com.peldenor.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Applies village construction reservations to mob movement and route selection. */
public final class VillageSiteGuard {
    /**
     * Zones one engine produced, tagged with the server and revision they were built for.
     */
    private record Reservations(MinecraftServer server, long revision, Map<ServerLevel, List<VillageSites.Box>> worlds) {}

    /**
     * Weak keys let engines that are no longer referenced drop out. ownerCount records the size
     * last seen so refresh can notice such silent removals.
     */
    private static final Map<VillageConstruction, Reservations> owners = new WeakHashMap<>();
    private static final Map<ServerLevel, List<VillageSites.Box>> combined = new WeakHashMap<>();
    private static int ownerCount;

    private VillageSiteGuard() {}

    /** Rebuilds the engine's per-level zones only when its server or revision changed. */
    public static void refresh(VillageConstruction engine, MinecraftServer server) {
        // Drops the merged cache when owners changed size outside refresh and remove, as happens
        // when the weak map discards a collected engine.
        if (ownerCount != owners.size()) combined.clear();
        Reservations previous = owners.get(engine);
        if (previous != null && previous.server == server && previous.revision == engine.revision()) {
            ownerCount = owners.size();
            return;
        }
        VillageFarmProtection.refresh(engine, server);
        // Zones are keyed by the dimension's identifier string, the same string VillageSites.zones
        // filters villages by.
        var worlds = new HashMap<ServerLevel, List<VillageSites.Box>>();
        for (ServerLevel level : server.getAllLevels())
            worlds.put(level, VillageSites.zones(engine, level.dimension().identifier().toString()));
        owners.put(engine, new Reservations(server, engine.revision(), worlds));
        combined.clear();
        ownerCount = owners.size();
    }

    public static void remove(VillageConstruction engine) {
        VillageFarmProtection.remove(engine);
        owners.remove(engine);
        combined.clear();
        ownerCount = owners.size();
    }

    /** Returns cached immutable zones of all engines on this level's server rather than rescanning villages. */
    public static List<VillageSites.Box> zones(ServerLevel level) {
        // Built lazily per level and kept until refresh or remove clears it, so a revision change
        // only shows up after refresh.
        return combined.computeIfAbsent(level, key -> {
            var result = new ArrayList<VillageSites.Box>();
            for (Reservations owner : owners.values())
                if (owner.server == level.getServer())
                    result.addAll(owner.worlds.getOrDefault(level, List.of()));
            return List.copyOf(result);
        });
    }

    public static VillageSites.Box box(AABB box) {
        return new VillageSites.Box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /** Clips body movement against reserved construction zones the mob is not already in. */
    public static Vec3 clip(Mob npc, Vec3 delta) {
        // Non-server levels are left untouched.
        if (!(npc.level() instanceof ServerLevel level)) return delta;
        List<VillageSites.Box> zones = zones(level);
        if (zones.isEmpty()) return delta;
        VillageSites.Move move = VillageSites.clip(zones, box(npc.getBoundingBox()), delta.x, delta.y, delta.z);
        // Returns the original delta object when nothing was clipped.
        return move.x() == delta.x && move.y() == delta.y && move.z() == delta.z
                ? delta : new Vec3(move.x(), move.y(), move.z());
    }

    public static boolean blocked(Mob npc, int x, int y, int z) {
        // Builds a new snapshot per call; when testing many blocks, reuse one pathSnapshot.
        return pathSnapshot(npc).blocked(x, y, z);
    }

    /**
     * Zones and body extents captured once for a navigation evaluation; zones the mob already touches
     * are left out so it can still walk out of them.
     */
    public static final class PathSnapshot {
        private final VillageSites.Box[] zones;
        private final double minX, minY, minZ, maxX, maxY, maxZ;

        private PathSnapshot(Mob npc, List<VillageSites.Box> reservations) {
            AABB b = npc.getBoundingBox();
            // The offsets place the body at a block's floor, centred horizontally in it. A mob at
            // x 10.3 spanning 10.0 to 10.6 gives minX 0.2 and maxX 0.8, so at block x 5 it covers
            // 5.2 to 5.8.
            minX = b.minX - npc.getX() + 0.5;
            maxX = b.maxX - npc.getX() + 0.5;
            minY = b.minY - npc.getY();
            maxY = b.maxY - npc.getY();
            minZ = b.minZ - npc.getZ() + 0.5;
            maxZ = b.maxZ - npc.getZ() + 0.5;
            var outside = new ArrayList<VillageSites.Box>();
            VillageSites.Box body = box(b);
            for (VillageSites.Box zone : reservations)
                if (!zone.intersects(body)) outside.add(zone);
            zones = outside.toArray(VillageSites.Box[]::new);
        }

        public boolean blocked(int x, int y, int z) {
            for (VillageSites.Box w : zones)
                if (x + maxX > w.minX() && x + minX < w.maxX()
                        && y + maxY > w.minY() && y + minY < w.maxY()
                        && z + maxZ > w.minZ() && z + minZ < w.maxZ()) return true;
            return false;
        }
    }

    public static PathSnapshot pathSnapshot(Mob npc) {
        return new PathSnapshot(npc, npc.level() instanceof ServerLevel level ? zones(level) : List.of());
    }

    /** Every ten ticks steers a mob standing in a zone to the nearest reachable spot on its perimeter. */
    public static void tick(Mob npc) {
        // Acts only for server-side, living, AI-driven mobs, and only on every tenth tick.
        if (!(npc.level() instanceof ServerLevel level) || npc.isNoAi() || !npc.isAlive() || npc.tickCount % 10 != 0) return;
        List<VillageSites.Box> zones = zones(level);
        VillageSites.Box body = box(npc.getBoundingBox());
        if (!VillageSites.inside(zones, body)) return;
        ArrayList<BlockPos> points = new ArrayList<>();
        for (VillageSites.Box zone : zones) if (zone.intersects(body)) {
            // Builds a ring of columns one block clear of the zone, keeping only the outermost
            // rows. For a zone from x 8 to 17 the ring lies at x 6 and x 18. Each column gets five
            // heights, from two below the mob's block to two above.
            for (int x = (int) zone.minX() - 2; x <= zone.maxX() + 1; x++)
                for (int z = (int) zone.minZ() - 2; z <= zone.maxZ() + 1; z++) {
                    if (x != (int) zone.minX() - 2 && x != (int) zone.maxX() + 1
                            && z != (int) zone.minZ() - 2 && z != (int) zone.maxZ() + 1) continue;
                    for (int y = npc.blockPosition().getY() - 2; y <= npc.blockPosition().getY() + 2; y++)
                        points.add(new BlockPos(x, y, z));
                }
        }
        // Nearest candidates come first, measured to each block's bottom centre.
        points.sort(Comparator.comparingDouble(p -> npc.distanceToSqr(Vec3.atBottomCenterOf(p))));
        for (BlockPos p : points) {
            // A spot needs a loaded chunk, two air blocks free of fluid, and a floor block with a
            // collision shape.
            if (!level.hasChunkAt(p) || !level.getFluidState(p).isEmpty()
                    || !level.getFluidState(p.above()).isEmpty() || !level.getBlockState(p).isAir()
                    || !level.getBlockState(p.above()).isAir()
                    || level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) continue;
            VillageSites.Box at = body.move(p.getX() + 0.5 - npc.getX(), p.getY() - npc.getY(),
                    p.getZ() + 0.5 - npc.getZ());
            // Rejects spots where the body would still overlap some zone, such as a neighbouring
            // one.
            if (VillageSites.inside(zones, at)) continue;
            // Takes the first spot with a reachable path; a null path fails the instanceof check.
            if (npc.getNavigation().createPath(p, 0) instanceof Path path && path.canReach()) {
                // Villagers are woken if asleep and are also given the spot as WALK_TARGET at the
                // same speed.
                if (npc instanceof Villager villager) {
                    if (villager.isSleeping()) villager.stopSleeping();
                    villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                            new WalkTarget(p, 0.65f, 0));
                }
                npc.getNavigation().moveTo(path, 0.65);
                return;
            }
        }
    }
}
