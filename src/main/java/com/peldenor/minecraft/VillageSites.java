/*
 * Derives reserved boxes from a construction's unfinished, non-lighting jobs and clips movement so
 * a body cannot enter a box it is not already in. Index caches the boxes per world name and
 * discards them all when the construction's revision differs from the one it last saw. All overlap
 * tests are strict, so boxes that only share a face never count as intersecting.
 */
package com.peldenor.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Reserved zones around unfinished village construction jobs and movement clipping against them. */
public final class VillageSites {
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public boolean intersects(Box b) {
            return maxX > b.minX && minX < b.maxX && maxY > b.minY && minY < b.maxY
                    && maxZ > b.minZ && minZ < b.maxZ;
        }
        public Box move(double x, double y, double z) {
            return new Box(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
        }
    }

    public record Move(double x, double y, double z) {}

    /** Per-world zone cache, rebuilt whenever the construction revision changes. */
    public static final class Index {
        private final VillageConstruction construction;
        /**
         * Starts at MIN_VALUE so the first call records the current revision; the map is empty at
         * that point and is filled on demand either way.
         */
        private long revision = Long.MIN_VALUE;
        private final Map<String, List<Box>> worlds = new HashMap<>();

        public Index(VillageConstruction construction) { this.construction = construction; }

        public List<Box> zones(String world) {
            if (revision != construction.revision()) {
                worlds.clear();
                revision = construction.revision();
            }
            return worlds.computeIfAbsent(world, key -> VillageSites.zones(construction, key));
        }
    }

    private VillageSites() {}

    public static List<Box> zones(VillageConstruction construction, String world) {
        return construction.villages().stream()
                .filter(village -> Objects.equals(world, village.world))
                .flatMap(village -> village.jobs.stream())
                .filter(job -> !job.complete && !job.lightingOnly)
                .map(job -> new Box(job.origin.x() - 2, job.origin.y() - 2, job.origin.z() - 2,
                        job.origin.x() + job.prefab.width() + 2,
                        job.origin.y() + job.prefab.height() + 2, job.origin.z() + job.prefab.depth() + 2))
                .toList();
    }

    public static boolean inside(List<Box> zones, Box body) {
        return zones.stream().anyMatch(zone -> zone.intersects(body));
    }

    /** Clips the movement axis by axis (y, x, z) against zones the body does not already touch. */
    public static Move clip(List<Box> zones, Box body, double dx, double dy, double dz) {
        Box start = body;
        // start is a separate effectively final copy for the lambda, because body is reassigned
        // below.
        List<Box> blockers = zones.stream().filter(zone -> !zone.intersects(start)).toList();
        for (Box wall : blockers) {
            // A wall limits vertical motion only when it overlaps the body in x and z and the body
            // lies wholly below or above it. dy then shrinks to the gap: a body with maxY 63 under
            // a wall at minY 64 has a dy of 1.5 cut to 1.
            if (body.maxX > wall.minX && body.minX < wall.maxX && body.maxZ > wall.minZ && body.minZ < wall.maxZ) {
                if (dy > 0 && body.maxY <= wall.minY) dy = Math.min(dy, wall.minY - body.maxY);
                if (dy < 0 && body.minY >= wall.maxY) dy = Math.max(dy, wall.maxY - body.minY);
            }
        }
        // Each axis is applied before the next is checked, so the x pass sees the body at its new
        // height, and the z pass sees it at its new height and x.
        body = body.move(0, dy, 0);
        for (Box wall : blockers) {
            if (body.maxY > wall.minY && body.minY < wall.maxY && body.maxZ > wall.minZ && body.minZ < wall.maxZ) {
                if (dx > 0 && body.maxX <= wall.minX) dx = Math.min(dx, wall.minX - body.maxX);
                if (dx < 0 && body.minX >= wall.maxX) dx = Math.max(dx, wall.maxX - body.minX);
            }
        }
        body = body.move(dx, 0, 0);
        for (Box wall : blockers) {
            if (body.maxY > wall.minY && body.minY < wall.maxY && body.maxX > wall.minX && body.minX < wall.maxX) {
                if (dz > 0 && body.maxZ <= wall.minZ) dz = Math.min(dz, wall.minZ - body.maxZ);
                if (dz < 0 && body.minZ >= wall.maxZ) dz = Math.max(dz, wall.maxZ - body.minZ);
            }
        }
        // Each component only shrinks towards zero, never changes sign, so the body is never
        // pushed.
        return new Move(dx, dy, dz);
    }
}
