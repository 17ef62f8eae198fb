/*
 * Checks that VillageSites.zones turns the jobs of villages in one world into a box padded by 2,
 * and that clip shortens a move so a box halts at a zone's face, y first, then the other axes.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldenor.minecraft.VillageSites.Box;
import com.peldenor.minecraft.VillageSites.Move;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageSitesTest {
    /**
     * All jobs share origin and size; only the complete and lightingOnly flags differ.
     */
    static VillageConstruction.Job job(boolean complete, boolean lightingOnly) {
        var job = new VillageConstruction.Job();
        job.origin = new VillageConstruction.Pos(10, 0, 10);
        job.prefab = new VillageConstruction.Blueprint("hut", "f", 5, 3, 4, List.of());
        job.complete = complete;
        job.lightingOnly = lightingOnly;
        return job;
    }

    @Test void zonesPadUnfinishedWorksAndMovesStopAtTheirWallsAxisByAxis(@TempDir Path dir) throws Exception {
        var construction = new VillageConstruction(dir.resolve("village-construction.json"));
        construction.observe("v", "plains", "w", 0, 0, 0).jobs.addAll(List.of(job(false, false), job(true, false), job(false, true)));
        construction.observe("o", "plains", "elsewhere", 0, 0, 0).jobs.add(job(false, false));
        // Origin (10,0,10) with size 5,3,4 padded by 2 gives x 8..17, y -2..5, z 8..16; the three
        // jobs at one spot yield one box, and village o in world "elsewhere" adds none.
        assertEquals(List.of(new Box(8, -2, 8, 17, 5, 16)), VillageSites.zones(construction, "w"));

        List<Box> zones = List.of(new Box(0, 0, 0, 10, 10, 10));
        Box beside = new Box(-2, 0, 0, -1, 2, 1);
        // The box's x -2..-1 may move only 1 before its face meets the wall at 0.
        assertEquals(new Move(1, 0, 0), VillageSites.clip(zones, beside, 5, 0, 0));
        // A move away from the zone is left whole.
        assertEquals(new Move(-3, 0, 0), VillageSites.clip(zones, beside, -3, 0, 0));
        // Touching a face is not inside: the wall holds. A body already inside walks out freely.
        assertEquals(new Move(0, 0, 0), VillageSites.clip(zones, new Box(-1, 0, 0, 0, 2, 1), 5, 0, 0));
        assertEquals(new Move(20, 0, 0), VillageSites.clip(zones, new Box(1, 1, 1, 2, 3, 2), 20, 0, 0));
        // Box bottom at 12 drops only 2 to rest on the zone's top at 10.
        assertEquals(new Move(0, -2, 0), VillageSites.clip(zones, new Box(1, 12, 1, 2, 14, 2), 0, -5, 0));
        // y is moved first: after dropping beside the wall, the step towards it is cut.
        assertEquals(new Move(1, -5, 0), VillageSites.clip(zones, new Box(-2, 11, 0, -1, 13, 1), 5, -5, 0));
    }
}
