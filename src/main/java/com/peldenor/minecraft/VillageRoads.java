/*
 * Plans and builds stair ramps that join a street to a road up to MAX_RISE blocks higher. find
 * scans the columns around a worker for street positions with road one block across at a higher
 * level. For each direction and rise it builds a Task, and it keeps the safe, unfinished Task
 * whose workplace is nearest. A Task holds its placements in order, lowest column first and bottom
 * to top within a column, plus a cursor. place performs one placement per call after rechecking
 * safety, and recover skips placements the World already reports as done. Each checked position
 * goes through permitted, which keeps work within 112 blocks of the village and outside the padded
 * footprint of jobs of villages in the same world.
 */
package com.peldenor.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** Finds and builds stair ramps where a street steps up to a higher road level. */
public final class VillageRoads {
    /**
     * Upper bound of the rise loop in find. A rise of 4 gives a ramp of 10 operations: 4 stairs
     * and 6 supports.
     */
    public static final int MAX_RISE = 4;

    /**
     * Block queries and edits the ramp logic needs from the game. The default methods report
     * false. An implementation that leaves placed unimplemented makes recover never skip work, and
     * one that leaves fill unimplemented makes every support placement fail.
     */
    public interface World {
        /**
         * find passes the worker's y as sampleY and skips the column when this returns null.
         */
        List<VillageConstruction.Pos> streets(int x, int z, int sampleY);

        boolean road(VillageConstruction.Pos position);
        boolean clear(VillageConstruction.Pos position);
        boolean occupied(VillageConstruction.Pos position);
        boolean place(VillageConstruction.Pos position, int dx, int dz);

        default boolean fill(VillageConstruction.Pos p) { return false; }
        default boolean placed(VillageConstruction.Pos position, int dx, int dz, boolean support) { return false; }
        default boolean protectedAt(VillageConstruction.Pos position) { return false; }
    }

    /**
     * One block of the ramp. With support true it is a filler under a stair, placed through
     * World.fill; with false it is the stair itself, placed through World.place facing dx, dz.
     */
    public record Operation(VillageConstruction.Pos p, boolean support) {}

    /**
     * Ramp running back from base against direction (dx, dz). The top stair sits in base's column
     * at rise - 1, and each lower column is one block further back and one block lower. cursor
     * indexes the next operation, and target and gesture.origin follow it.
     */
    public static final class Task {
        public final VillageConstruction.Pos base;
        public final VillageConstruction.Pos workplace;
        public final int dx, dz, rise;
        public final List<Operation> operations;
        public int cursor;
        public VillageConstruction.Pos target;
        public final VillageConstruction.Job gesture = new VillageConstruction.Job();
        public final VillageConstruction.WorkCycle rhythm = new VillageConstruction.WorkCycle();

        Task(VillageConstruction.Pos base, int dx, int dz, int rise) {
            this.base = base;
            this.dx = dx;
            this.dz = dz;
            this.rise = rise;
            // The worker stands two blocks beyond the lowest stair. For example, with rise 3 and dx
            // 1 it stands 4 blocks behind base in x.
            this.workplace = base.add(-dx * (rise + 1), 0, -dz * (rise + 1));
            List<Operation> result = new ArrayList<>();
            // Example with rise 3 and dx 1: columns base-2, base-1 and base get 0, 1 and 2
            // supports under stairs at y 0, 1 and 2. That makes six operations in all, in that
            // order.
            for (int step = 1; step <= rise; step++) {
                // step == rise is base itself; step 1 is rise - 1 blocks back.
                VillageConstruction.Pos column = base.add(-dx * (rise - step), 0, -dz * (rise - step));
                for (int y = 0; y < step - 1; y++) result.add(new Operation(column.add(0, y, 0), true));
                result.add(new Operation(column.add(0, step - 1, 0), false));
            }
            // getFirst below needs a rise of at least 1; with rise 0 the list is empty and
            // getFirst throws.
            operations = List.copyOf(result);
            target = operations.getFirst().p();
            gesture.origin = target;
            gesture.workplace = workplace;
            gesture.prefab = new VillageConstruction.Blueprint("street/ramp", "street-ramp-v2", 1, 1, 1,
                    List.of(new VillageConstruction.Cell(0, 0, 0, "native-stair")));
        }

        /**
         * Moves cursor past each operation the World reports already placed, so existing blocks
         * are not rebuilt. target and the gesture only change while an operation remains, so after
         * completion they keep the last one.
         */
        void recover(World world) {
            while (cursor < operations.size()
                    && world.placed(operations.get(cursor).p(), dx, dz, operations.get(cursor).support()))
                cursor++;
            if (cursor < operations.size()) {
                target = operations.get(cursor).p();
                gesture.origin = target;
                gesture.cursor = cursor;
            }
        }

        public boolean complete() { return cursor >= operations.size(); }
    }

    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    public static Task find(VillageConstruction.Village village, VillageConstruction.Pos worker,
                            World world, Collection<VillageConstruction.Village> villages) {
        Task best = null; long nearest = Long.MAX_VALUE;
        // Scans a 25 by 25 square of columns centred on the worker.
        for (int x = worker.x() - 12; x <= worker.x() + 12; x++)
            for (int z = worker.z() - 12; z <= worker.z() + 12; z++) {
                long vx = x - (long) village.x, vz = z - (long) village.z;
                // Only columns within 112 blocks of the village centre are scanned.
                if (vx * vx + vz * vz > 112L * 112L) continue;
                List<VillageConstruction.Pos> streets = world.streets(x, z, worker.y());
                if (streets == null) continue;
                for (VillageConstruction.Pos p : streets)
                    for (int[] d : DIRECTIONS)
                        for (int rise = 1; rise <= MAX_RISE; rise++) {
                            // The road one block over in direction d, at height rise - 1, is where
                            // the ramp must arrive. Each rise that finds road there yields its own
                            // candidate.
                            if (!world.road(p.add(d[0], rise - 1, d[1]))) continue;
                            Task task = new Task(p, d[0], d[1], rise);
                            task.recover(world);
                            // Candidates whose operations all report placed are dropped, as are
                            // unsafe ones.
                            if (task.complete() || !safe(village, task, world, villages)) continue;
                            long distance = distance(worker, task.workplace);
                            // The strict comparison keeps the first candidate found among equal
                            // distances. Squared distances order candidates the same way true
                            // distances would.
                            if (distance < nearest) { nearest = distance; best = task; }
                        }
            }
        return best;
    }

    /**
     * Squared distance, used only for comparison.
     */
    private static long distance(VillageConstruction.Pos a, VillageConstruction.Pos b) {
        long x = (long) a.x() - b.x(), y = (long) a.y() - b.y(), z = (long) a.z() - b.z();
        return x * x + y * y + z * z;
    }

    /**
     * A position is refused if the World protects it, if it lies more than 112 blocks horizontally
     * from the village centre, or if its x and z fall within 2 blocks of the footprint of any job
     * in a village of the same world. Height is not checked, and jobs are not filtered by
     * completion.
     */
    private static boolean permitted(VillageConstruction.Village village, VillageConstruction.Pos p,
                                     World world, Collection<VillageConstruction.Village> villages) {
        if (world.protectedAt(p)) return false;
        long x = p.x() - (long) village.x, z = p.z() - (long) village.z;
        if (x * x + z * z > 112L * 112L) return false;
        for (VillageConstruction.Village other : villages) if (Objects.equals(village.world, other.world))
            for (VillageConstruction.Job job : other.jobs)
                if (p.x() >= job.origin.x() - 2 && p.x() < job.origin.x() + job.prefab.width() + 2
                        && p.z() >= job.origin.z() - 2 && p.z() < job.origin.z() + job.prefab.depth() + 2) return false;
        return true;
    }
    /**
     * Checks for road at both ends, two blocks of headroom above the top and three at the
     * workplace, road under every column and two clear blocks above each stair. Operations before
     * the cursor must still be in place; the rest must be clear or already placed.
     */
    public static boolean safe(VillageConstruction.Village village, Task task, World world,
                               Collection<VillageConstruction.Village> villages) {
        // The road the top stair leads onto: one block past base in the ramp direction, level with
        // the top stair.
        VillageConstruction.Pos upper = task.base.add(task.dx, task.rise - 1, task.dz);
        if (!world.road(upper) || !world.road(task.workplace.add(0, -1, 0))
                || !permitted(village, task.workplace.add(0, -1, 0), world, villages)) return false;
        for (VillageConstruction.Pos p : List.of(upper, task.workplace))
            for (int y = 0; y <= 2; y++)
                if (!permitted(village, p.add(0, y, 0), world, villages)
                        || (y > 0 && !world.clear(p.add(0, y, 0)))) return false;
        // Only the workplace's own block must be clear; at upper, y 0 is the road itself.
        if (!world.clear(task.workplace)) return false;
        for (int step = 1; step <= task.rise; step++) {
            VillageConstruction.Pos floor = task.base.add(-task.dx * (task.rise - step), -1, -task.dz * (task.rise - step));
            if (!world.road(floor) || !permitted(village, floor, world, villages)) return false;
            // floor.y + step + 1 lands one block above the stair. For example, at step 2 floor is
            // at y -1, the stair at y 1 and top at y 2.
            VillageConstruction.Pos top = floor.add(0, step + 1, 0);
            if (!world.clear(top) || !world.clear(top.add(0, 1, 0))
                    || !permitted(village, top, world, villages)
                    || !permitted(village, top.add(0, 1, 0), world, villages)) return false;
        }
        for (int i = 0; i < task.operations.size(); i++) {
            Operation op = task.operations.get(i);
            if (!permitted(village, op.p(), world, villages)) return false;
            // Placed operations after the cursor are accepted because recover stops at the first
            // unplaced one, so later ones may already exist.
            if (i < task.cursor ? !world.placed(op.p(), task.dx, task.dz, op.support())
                    : !world.clear(op.p()) && !world.placed(op.p(), task.dx, task.dz, op.support())) return false;
        }
        return true;
    }

    public static boolean place(VillageConstruction.Village village, Task task, boolean ready, World world,
                                Collection<VillageConstruction.Village> villages) {
        // Safety is rechecked on every call because the world can change between find and each
        // placement. Nothing is done while the target reports occupied.
        if (!ready || task.complete() || !safe(village, task, world, villages) || world.occupied(task.target)) return false;
        Operation op = task.operations.get(task.cursor);
        // A failed fill or place leaves the cursor unchanged, so the same operation is retried on
        // a later call.
        if (!(op.support() ? world.fill(op.p()) : world.place(op.p(), task.dx, task.dz))) return false;
        task.cursor++;
        // Then skips any following operations already present and moves target on to the next one.
        task.recover(world);
        return true;
    }
}
