package com.peldenor.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Keeps any trampler off the farmland of farms that village construction plans and builds; native farms are not covered. */
public final class VillageFarmProtection {
    private record Farms(MinecraftServer server, Map<String, List<VillageSites.Box>> worlds) {}

    /** Weak keys, like {@link VillageSiteGuard}, so an engine that is never removed can still be collected. */
    private static final Map<VillageConstruction, Farms> owners = new WeakHashMap<>();

    private VillageFarmProtection() {}

    public static void trample(BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos p = event.getPos(); String world = level.dimension().identifier().toString();
        // The block's unit box meets a farm box exactly when the block lies inside it.
        VillageSites.Box block = new VillageSites.Box(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1);
        for (Farms farms : owners.values())
            if (farms.server == level.getServer() && VillageSites.inside(farms.worlds.getOrDefault(world, List.of()), block)) {
                event.setCanceled(true);
                return;
            }
    }

    /** Rebuilds the engine's farm boxes per world, finished or not: origin to origin + size, half-open. */
    public static void refresh(VillageConstruction engine, MinecraftServer server) {
        Map<String, List<VillageSites.Box>> worlds = new HashMap<>();
        for (VillageConstruction.Village village : engine.villages())
            for (VillageConstruction.Job job : village.jobs)
                if (job.farm) worlds.computeIfAbsent(village.world, key -> new ArrayList<>()).add(new VillageSites.Box(job.origin.x(), job.origin.y(),
                        job.origin.z(), job.origin.x() + job.prefab.width(), job.origin.y() + job.prefab.height(), job.origin.z() + job.prefab.depth()));
        owners.put(engine, new Farms(server, worlds));
    }

    public static void remove(VillageConstruction engine) { owners.remove(engine); }
}
