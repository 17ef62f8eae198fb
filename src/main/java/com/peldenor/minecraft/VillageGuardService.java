package com.peldenor.minecraft;

import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import org.slf4j.Logger;

/**
 * Keeps guards in every registered village: 2, 3 from prosperity 15 and 4 from 35, swords and bows
 * in turn. Guards are tracked by UUID in {@code village-guards.json}, so one in an unloaded chunk
 * still counts; a fallen guard is replaced only after 20 real minutes.
 */
public final class VillageGuardService {
    private static final Logger LOG = LogUtils.getLogger();
    private static final long WAIT = 20 * 60_000L;

    /** A village's guards by UUID (true for an archer) and the wall-clock times of its recent deaths. */
    private static final class Post {
        LinkedHashMap<String, Boolean> guards = new LinkedHashMap<>();
        ArrayList<Long> deaths = new ArrayList<>();
    }

    private final QuestLedger ledger;
    private final Path file;
    private final LinkedHashMap<String, Post> posts;

    /** A missing file starts with no guards; an unreadable one throws. */
    public VillageGuardService(QuestLedger ledger, Path file) throws IOException {
        this.ledger = ledger; this.file = file;
        posts = VillagePaths.read(file, new TypeToken<LinkedHashMap<String, Post>>() {}, new LinkedHashMap<>());
    }

    /**
     * Spawns at most one missing guard per village whose centre chunk is loaded; never loads chunks.
     * Deaths of the last 20 minutes count as guards. Runs inside the server tick, so it never throws.
     */
    public void tick(MinecraftServer server) {
        try {
            long now = System.currentTimeMillis(); boolean changed = false;
            Map<ServerLevel, Map<String, List<GuardEntity>>> loaded = new HashMap<>();
            for (QuestLedger.Village village : ledger.villages()) {
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(village.dimension)));
                if (level == null || !level.hasChunkAt(new BlockPos(village.x, 0, village.z))) continue;
                Post post = posts.computeIfAbsent(village.id, id -> new Post());
                changed |= post.deaths.removeIf(time -> now - time >= WAIT);
                // Loaded guards the file does not know (a save failed) are taken over, so they are not doubled.
                for (GuardEntity guard : loaded.computeIfAbsent(level, VillageGuardService::guards).getOrDefault(village.id, List.of()))
                    changed |= post.guards.put(guard.getUUID().toString(), guard.isArcher()) == null;
                int target = village.prosperity >= 35 ? 4 : village.prosperity >= 15 ? 3 : 2;
                if (post.guards.size() + post.deaths.size() < target) changed |= spawn(level, village, post);
            }
            if (changed) save();
        } catch (RuntimeException failure) {
            LOG.error("Village guards could not be kept", failure);
        }
    }

    /** Stops counting a commissioned guard and starts the wait for its replacement. */
    public void fallen(GuardEntity guard) {
        if (guard.village().isBlank()) return;
        Post post = posts.computeIfAbsent(guard.village(), id -> new Post());
        post.guards.remove(guard.getUUID().toString()); post.deaths.add(System.currentTimeMillis());
        save();
    }

    /** Living guards in the level's loaded entities, by village. */
    private static Map<String, List<GuardEntity>> guards(ServerLevel level) {
        Map<String, List<GuardEntity>> byVillage = new HashMap<>();
        for (Entity entity : level.getAllEntities())
            if (entity instanceof GuardEntity guard && guard.isAlive()) byVillage.computeIfAbsent(guard.village(), id -> new ArrayList<>()).add(guard);
        return byVillage;
    }

    /** A guard of the kind the village has fewer of, swords first, at home on the centre's surface. */
    private boolean spawn(ServerLevel level, QuestLedger.Village village, Post post) {
        GuardEntity guard = GuardEntities.GUARD.get().create(level, EntitySpawnReason.EVENT);
        BlockPos home = new BlockPos(village.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, village.x, village.z), village.z);
        BlockPos spot = spot(level, home, guard);
        if (spot == null) return false;
        boolean archer = 2 * post.guards.values().stream().filter(bow -> bow).count() < post.guards.size();
        guard.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0F, 0F);
        guard.commission(village.id, home, archer, level.registryAccess().lookupOrThrow(Registries.VILLAGER_TYPE).getOrThrow(switch (village.style) {
            case "snowy" -> VillagerType.SNOW; case "desert" -> VillagerType.DESERT; case "savanna" -> VillagerType.SAVANNA;
            case "taiga" -> VillagerType.TAIGA; default -> VillagerType.PLAINS; }));
        if (!level.addFreshEntity(guard)) return false;
        post.guards.put(guard.getUUID().toString(), archer);
        return true;
    }

    /**
     * Scans square rings of radius 0 to 8 around home, each at dy -2..2, like the spawn point of a
     * newborn: two air blocks over a collidable floor, loaded, and a body box outside construction
     * zones with no collision and no entity. Null when no point fits.
     */
    private static BlockPos spot(ServerLevel level, BlockPos home, GuardEntity guard) {
        List<VillageSites.Box> zones = VillageSiteGuard.zones(level);
        for (int ring = 0; ring <= 8; ring++)
            for (int x = -ring; x <= ring; x++)
                for (int z = -ring; z <= ring; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                    for (int dy = -2; dy <= 2; dy++) {
                        BlockPos p = home.offset(x, dy, z);
                        AABB body = new AABB(p.getX() + 0.2, p.getY(), p.getZ() + 0.2, p.getX() + 0.8, p.getY() + 1.95, p.getZ() + 0.8);
                        if (level.hasChunkAt(p) && level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
                                && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()
                                && !VillageSites.inside(zones, VillageSiteGuard.box(body)) && level.noCollision(guard, body)
                                && level.getEntities(guard, body).isEmpty()) return p;
                    }
                }
        return null;
    }

    /** Write-through; a failed save is logged and the service carries on. */
    private void save() {
        try { VillagePaths.write(file, posts); } catch (IOException failure) { LOG.error("Could not save village guards", failure); }
    }
}
