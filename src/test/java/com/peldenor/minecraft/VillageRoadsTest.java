/*
 * Checks VillageRoads.safe for one ramp task in a world where road lies at y -1 everywhere and at
 * y 1 from x 1 on. The clean layout passes, and each of five single faults fails it. It also fails
 * for a job of another village near the worker, for a village centre far from the task and for a
 * cursor that claims a step done.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.peldenor.minecraft.VillageConstruction.Pos;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class VillageRoadsTest {
    @Test void aRampNeedsRoadAtBothEndsAndUnderItClearHeadroomAndStepsAndFreeGround() {
        Set<Pos> holes = new HashSet<>(), blocked = new HashSet<>(), guarded = new HashSet<>();
        // Street at y -1; the higher street starts at x 1, at y 1.
        VillageRoads.World world = new VillageRoads.World() {
            // Only road, clear, occupied and protectedAt shape these checks; streets and place are
            // inert.
            public List<Pos> streets(int x, int z, int sampleY) { return null; }
            public boolean road(Pos p) { return !holes.contains(p) && (p.y() == -1 || p.x() >= 1 && p.y() == 1); }
            // Any cell that is neither road nor blocked counts as clear.
            public boolean clear(Pos p) { return !road(p) && !blocked.contains(p); }
            public boolean occupied(Pos p) { return false; }
            public boolean place(Pos p, int dx, int dz) { return false; }
            @Override public boolean protectedAt(Pos p) { return guarded.contains(p); }
        };
        var village = new VillageConstruction.Village();
        village.world = "w";
        var other = new VillageConstruction.Village();
        other.world = "w";
        List<VillageConstruction.Village> villages = List.of(village, other);
        // Rise 2 towards +x: stairs at (-1,0,0) and (0,1,0) over a support, the worker at (-3,0,0).
        var task = new VillageRoads.Task(new Pos(0, 0, 0), 1, 0, 2);
        assertTrue(VillageRoads.safe(village, task, world, villages));
        // One rule per fault: the upper road end (1,1,0), the lower road end (-1,-1,0), headroom
        // at (0,3,0), the lower stair cell (-1,0,0), and protection at the support (0,0,0).
        for (Runnable fault : List.<Runnable>of(() -> holes.add(new Pos(1, 1, 0)), () -> holes.add(new Pos(-1, -1, 0)),
                () -> blocked.add(new Pos(0, 3, 0)), () -> blocked.add(new Pos(-1, 0, 0)), () -> guarded.add(new Pos(0, 0, 0)))) {
            fault.run();
            assertFalse(VillageRoads.safe(village, task, world, villages));
            // Resetting keeps exactly one fault active per check.
            holes.clear(); blocked.clear(); guarded.clear();
        }
        // Within 2 of another village's job, beyond 112 blocks of its own centre, or with a done step missing.
        var job = new VillageConstruction.Job();
        // The job at x -5 lies 2 blocks from the worker at (-3,0,0).
        job.origin = new Pos(-5, 0, 0);
        job.prefab = new VillageConstruction.Blueprint("hut", "f", 1, 1, 1, List.of());
        other.jobs.add(job);
        assertFalse(VillageRoads.safe(village, task, world, villages));
        other.jobs.clear();
        // A centre at x 200 puts the task 200 blocks away, past 112.
        village.x = 200;
        assertFalse(VillageRoads.safe(village, task, world, villages));
        village.x = 0;
        // Cursor 1 marks the first stair as done, yet the world holds nothing at (-1,0,0).
        task.cursor = 1;
        assertFalse(VillageRoads.safe(village, task, world, villages));
    }
}
