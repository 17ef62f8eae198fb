/*
 * Builds a small world of floors and checks that VillagePaths.find routes around a protected
 * floor, giving feet one block above each floor. It then steps the reserved route to its end,
 * checking that each ground floor is paved once and road floors are passed over. Finally it checks
 * that the reservation is read back complete by a new VillagePaths on the same file.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.peldenor.minecraft.VillageConstruction.Pos;
import com.peldenor.minecraft.VillagePaths.Kind;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagePathsTest {
    /** Floors by position; a column holds at most one floor. */
    private static final class Grid implements VillagePaths.World {
        /**
         * guarded holds one protected position; paved counts pave calls.
         */
        final Map<Pos, Kind> floors = new HashMap<>(); Pos guarded; int paved;
        /**
         * The first floor found in the column answers, whatever y and flag are; feet sit one block
         * above it.
         */
        public VillagePaths.Surface surface(int x, int z, int y, boolean flag) {
            for (var e : floors.entrySet()) if (e.getKey().x() == x && e.getKey().z() == z)
                return new VillagePaths.Surface(e.getKey().add(0, 1, 0), e.getValue());
            return null;
        }
        public Kind floor(Pos p) { return floors.get(p); }
        public boolean protectedAt(Pos p) { return p.equals(guarded); }
        /**
         * Every pave succeeds, turning the floor into road, which the loop below relies on to see
         * progress.
         */
        public boolean pave(Pos p) { paved++; floors.put(p, Kind.ROAD); return true; }
    }

    @Test void routeAvoidsProtectedSoilAndIsPavedSkippingRoad(@TempDir Path dir) throws IOException {
        Grid grid = new Grid();
        for (int[] c : new int[][] {{0, 0}, {1, 0}, {2, 0}, {1, 1}, {2, 1}, {3, 1}}) grid.floors.put(new Pos(c[0], 63, c[1]), Kind.GROUND);
        grid.floors.put(new Pos(3, 63, 0), Kind.ROAD); grid.floors.put(new Pos(4, 64, 0), Kind.GROUND); grid.floors.put(new Pos(5, 64, 0), Kind.ROAD);
        grid.guarded = new Pos(2, 63, 0);
        // The start at y 70 drops onto the floor at (0,63,0); the goal is the feet above the road
        // at (5,64,0), and every position is accepted.
        var route = VillagePaths.find(new Pos(0, 70, 0), List.of(new Pos(5, 65, 0)), grid, false, p -> true);
        // The straight line crosses guarded (2,63,0), so the route detours through z 1 for x 1 to
        // 3, returns to z 0 on the road at x 3, then climbs one block to the floors at x 4 and 5.
        assertEquals(List.of(new Pos(0, 64, 0), new Pos(1, 64, 0), new Pos(1, 64, 1), new Pos(2, 64, 1), new Pos(3, 64, 1),
                new Pos(3, 64, 0), new Pos(4, 65, 0), new Pos(5, 65, 0)), route.surfaces.stream().map(VillagePaths.Surface::feet).toList());
        VillagePaths paths = new VillagePaths(dir.resolve("v.json.access.json"));
        paths.reserve("minecraft:overworld/village/1/0,64,0/site", route);
        while (!route.complete()) {
            int paved = grid.paved;
            if (route.surfaces.get(route.cursor).kind() == Kind.ROAD) assertTrue(paths.step(route, true, grid));
            else {
                // Called with false on a ground step, step refuses and paves nothing, as the count
                // check at the loop end confirms.
                assertFalse(paths.step(route, false, grid));
                // The target is read before stepping so the check looks at the block this step
                // paved.
                Pos target = route.target(); assertTrue(paths.step(route, true, grid)); assertEquals(Kind.ROAD, grid.floor(target));
                paved++;
            }
            assertEquals(paved, grid.paved);
        }
        // Six ground floors lie on the route (x 0 and 1 at z 0, x 1 to 3 at z 1, x 4); the two
        // road floors are skipped.
        assertEquals(6, grid.paved); assertEquals(Kind.GROUND, grid.floor(grid.guarded)); assertTrue(VillagePaths.safe(route, grid));
        assertTrue(new VillagePaths(dir.resolve("v.json.access.json")).get("minecraft:overworld/village/1/0,64,0/site").complete());
    }
}
