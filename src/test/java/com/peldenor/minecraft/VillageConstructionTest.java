/*
 * Exercises VillageConstruction against an in-memory World, Terrain, with a 3×2×3 hut blueprint.
 * Covered: choosing a seat by least ground work; stepping a job through cutting, filling and
 * placement order; skipping protected cells; founding requests and their day-long retry; the
 * founding stages from plaza to growth; census-gated expansion; and saving to and reloading from
 * JSON. A separate test drives the WorkCycle swing and place rhythm.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.peldenor.minecraft.VillageConstruction.*;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageConstructionTest {
    @TempDir Path dir;

    /** Flat dirt below y 0, air above; blocks and protected cells are kept in sets. */
    static final class Terrain implements World {
        /**
         * Explicit blocks override the default terrain; guarded holds cells a player protected.
         */
        final Map<Pos, String> blocks = new HashMap<>();
        final Set<Pos> guarded = new HashSet<>();
        public String read(Pos p) { return blocks.getOrDefault(p, p.y() < 0 ? "dirt" : "air"); }
        /**
         * Refuses protected cells and anything already filled, so a guarded or solid cell makes
         * placement fail.
         */
        public boolean place(Pos p, String block) {
            if (guarded.contains(p) || !"air".equals(read(p))) return false;
            blocks.put(p, block); return true;
        }
        public boolean foundation(Pos p) { return !"air".equals(read(p)); }
        public boolean walkingSupport(Pos p) { return foundation(p); }
        public boolean matches(Pos p, String expected, String actual) { return Objects.equals(expected, actual); }
        public boolean occupied(Pos p) { return false; }
        public boolean protectedAt(Pos p) { return guarded.contains(p); }
        public boolean ownedLight(Pos p) { return false; }
        public boolean soil(Pos p) { return !guarded.contains(p) && "dirt".equals(read(p)); }
        public boolean keepEmbeddedSoil(Pos p, String expected) { return false; }
        public boolean fillSupport(Pos p) { return soil(p); }
        public String fillMaterial(Pos p) { return fillSupport(p) ? "dirt" : null; }
        public String fillMaterial(Pos support, Pos surface) { return fillMaterial(support); }
        public boolean matchesFill(Pos p, String expected, String actual) { return expected.equals(actual) || soil(p); }
        /**
         * Cutting to air needs soil there. Filling needs air at the cell and fill support right
         * below it, and guarded cells refuse both.
         */
        public boolean level(Pos p, String before, String after) {
            if (guarded.contains(p)) return false;
            if ("air".equals(after)) { if (!soil(p)) return false; blocks.put(p, "air"); return true; }
            if (!"air".equals(read(p)) || !fillSupport(p.add(0, -1, 0))) return false;
            blocks.put(p, after); return true;
        }
    }

    /** A 3x2x3 hut: a cobblestone floor and one planks block over its middle. */
    static Blueprint hut() {
        List<Cell> cells = new ArrayList<>();
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) cells.add(new Cell(x, 0, z, "cobblestone"));
        cells.add(new Cell(1, 1, 1, "planks"));
        // step compares its template argument against "f1"; any other value stops the job.
        return new Blueprint("test/hut", "f1", 3, 2, 3, cells);
    }

    /**
     * Each engine saves to the same file in the temp folder, so a second engine reloads the first
     * one's state.
     */
    VillageConstruction engine() throws IOException { return new VillageConstruction(dir.resolve("village-construction.json")); }

    Village village(VillageConstruction c) throws IOException {
        Village v = c.observe("w/village/1", "plains", "w", 0, 0, 5);
        // Allows three buildings. A housing call whose last flag is true counts as a census over
        // loaded ground, which expansion needs.
        c.buildingLimit(v, 3); c.housing(v, 2, 1, 2, true);
        return v;
    }

    static void build(VillageConstruction c, Job job, World w) throws IOException {
        // Gives up after 30 steps, and the hut needs fewer, so the assertion catches a job that
        // stalls.
        for (int i = 0; i < 30 && !job.complete; i++) c.step(job, "f1", true, w);
        assertTrue(job.complete);
    }

    @Test
    void seatsOnTheGroundAndRefusesProtectedOrUnworkableSites() throws IOException {
        var c = engine(); var v = village(c); var w = new Terrain();
        // Dirt inside the hut at y 0 must be cut, and a hole under the corner must be filled.
        w.blocks.put(new Pos(1, 0, 1), "dirt"); w.blocks.put(new Pos(0, -1, 0), "air");
        Job preview = c.previewAtGround(v, hut(), new Pos(0, 0, 0), p -> w);
        assertEquals(new Pos(0, 0, 0), preview.origin, "the seat with the least ground work");
        assertEquals(List.of(new Ground(new Pos(1, 0, 1), "dirt", "air"), new Ground(new Pos(0, -1, 0), "air", "dirt")), preview.ground);
        Pos spot = preview.workplace;
        // A worker box half a block around the workplace cell lies outside the building.
        assertTrue(VillageConstruction.workerOutside(preview, spot.x() - .5, spot.z() - .5, spot.x() + 1.5, spot.z() + 1.5));
        // previewAtGround only plans; plan with the preview's origin and offset adds the job.
        assertTrue(v.jobs.isEmpty(), "a preview is not a job");
        assertTrue(c.plan(v, hut(), preview.origin, w, preview.groundOffset));
        assertEquals(1, v.jobs.size());
        // A hut at x 4 to 6 leaves only column 3 between it and the first hut at 0 to 2, too
        // close; the y of 9 does not matter.
        assertTrue(c.overlaps(v, hut(), new Pos(4, 9, 4)), "footprints keep 2 columns apart");
        assertFalse(c.overlaps(v, hut(), new Pos(5, 0, 0)));
        // Protected cells in one column, and stone in another, block every seat the preview tries
        // near each spot.
        for (int y = -1; y <= 1; y++) { w.guarded.add(new Pos(21, y, 20)); w.blocks.put(new Pos(41, y, 40), "stone"); }
        assertNull(c.previewAtGround(v, hut(), new Pos(20, 0, 20), p -> w), "player edits in every seat");
        assertNull(c.previewAtGround(v, hut(), new Pos(40, 0, 40), p -> w), "rock where every seat plans a block");
    }

    @Test
    void stepLevelsThenPlacesInPlacementOrderSkippingMatchesAndCompletes() throws IOException {
        var c = engine(); var v = village(c); var w = new Terrain();
        w.blocks.put(new Pos(1, 0, 1), "dirt"); w.blocks.put(new Pos(0, -1, 0), "air"); w.blocks.put(new Pos(2, 0, 2), "cobblestone");
        // Index 9, the planks cell, is placed first, then the nine floor cells in order.
        List<Integer> order = new ArrayList<>(List.of(9, 0, 1, 2, 3, 4, 5, 6, 7, 8));
        // The floor cell at (2,0,2) already holds cobblestone, so it will be skipped.
        assertTrue(c.planFarm(v, hut(), new Pos(0, 0, 0), w, 0, order));
        Job job = v.jobs.getLast();
        assertFalse(c.step(job, "f1", false, w), "a non-placing step changes nothing");
        assertFalse(c.step(job, "changed", true, w), "a changed template stops the job");
        assertEquals("dirt", w.read(new Pos(1, 0, 1)));
        List<Pos> changed = new ArrayList<>();
        for (int i = 0; i < 20 && !job.complete; i++) {
            // nextBlock is read before each step so every changed cell can be matched to its
            // target.
            Pos target = VillageConstruction.nextBlock(job, w);
            if (c.step(job, "f1", true, w)) changed.add(target);
        }
        assertTrue(job.complete);
        assertEquals(List.of(new Pos(1, 0, 1), new Pos(0, -1, 0), new Pos(1, 1, 1), new Pos(0, 0, 0)), changed.subList(0, 4),
                "cut, fill, then the order given (planks first)");
        // The ground work comes first, 1 cut and 1 fill. Of the 10 cells, 9 are placed, and the
        // one already matching is skipped.
        assertEquals(11, changed.size(), "2 ground operations and 9 of 10 cells; the matching one is skipped");
        assertEquals("dirt", w.read(new Pos(0, -1, 0)));
        assertEquals("planks", w.read(new Pos(1, 1, 1)));
    }

    @Test
    void protectedCellsAreLeftAlone() throws IOException {
        var c = engine(); var v = village(c); var w = new Terrain();
        Pos hole = new Pos(0, -1, 0), edit = new Pos(1, 1, 1);
        w.blocks.put(hole, "air");
        assertTrue(c.plan(v, hut(), new Pos(0, 0, 0), w, 0));
        Job job = v.jobs.getLast();
        // Guarding after planning shows that step still checks protection at build time.
        w.guarded.add(hole); w.guarded.add(edit);
        build(c, job, w);
        assertEquals("air", w.read(hole), "a protected fill cell is passed over");
        assertEquals("air", w.read(edit));
        // Unguarded cells are still built.
        assertEquals("cobblestone", w.read(new Pos(1, 0, 1)));
    }

    @Test
    void foundingAsksAndHonoursYesLaterAndNo() throws IOException {
        var c = engine(); Pos site = new Pos(100, 64, 100);
        // The first request from player "a" in world "w" is pending until answered.
        var asked = c.requestFoundation("a", "w", site, 1000);
        assertEquals(FoundingDecision.PENDING, asked.decision());
        // A site 2 blocks away, asked 10 ticks later, returns the same request.
        assertEquals(asked, c.requestFoundation("a", "w", site.add(2, 0, 2), 1010), "same spot, same request");
        assertTrue(c.answerFoundation(asked, FoundingDecision.LATER, 1000, 24000));
        // After one answer the request is refused for further answers.
        assertFalse(c.answerFoundation(asked, FoundingDecision.YES, 1000, 24000), "a stale request is refused");
        // LATER at 1000 with a day of 24000 holds through 24999. At 25000 a new pending request is
        // made.
        assertEquals(FoundingDecision.LATER, c.requestFoundation("a", "w", site, 24999).decision());
        var again = c.requestFoundation("a", "w", site, 25000);
        assertEquals(FoundingDecision.PENDING, again.decision(), "asks again after a day");
        assertTrue(c.answerFoundation(again, FoundingDecision.YES, 25000, 24000));
        assertEquals(FoundingDecision.YES, c.foundationRequest("a", "w").decision());
        var other = c.requestFoundation("b", "w", new Pos(500, 64, 500), 0);
        assertTrue(c.answerFoundation(other, FoundingDecision.NO, 0, 24000));
        // Site (600,64,500) lies 100 blocks from the refused site at (500,64,500), within the
        // 150-block ban.
        assertNull(c.requestFoundation("c", "w", new Pos(600, 64, 500), 0), "no founding within 150 blocks");
        assertTrue(c.foundationDenied("w", new Pos(650, 0, 500)));
        // 150 blocks away is still denied and 151 is not, so the limit includes 150.
        assertFalse(c.foundationDenied("w", new Pos(651, 0, 500)));
        assertFalse(c.foundationDenied("x", new Pos(500, 0, 500)), "other worlds are not denied");
    }

    @Test
    void foundingBuildsHouseCompanionPlazaThenGrows() throws IOException {
        var c = engine(); var w = new Terrain();
        var v = c.observe("w/settlement/a", "plains", "w", 0, 0, 0);
        // Founding puts the plaza at (-1,0,-1).
        c.found(v, "a", "test/plaza", new Pos(-1, 0, -1));
        assertTrue(v.founding());
        // With last argument 0 no spot off the plaza is found; with 200 one is.
        assertNull(VillageConstruction.foundingProbe(v, hut(), 3, 3, 0), "never on the plaza");
        Pos probe = VillageConstruction.foundingProbe(v, hut(), 3, 3, 200);
        assertTrue(c.planFounding(v, hut(), probe, w, false, 0));
        build(c, v.jobs.getLast(), w);
        assertFalse(c.starterReady(v, 1));
        assertTrue(c.starterReady(v, 2));
        // After "b" arrives twice, the stage moves on to CENTER.
        c.companionArrived(v, "b", 0); c.companionArrived(v, "b", 1);
        assertEquals(FoundingStage.CENTER, v.foundingStage);
        assertFalse(c.centerReady(v));
        // The centre probe returns the plaza's origin.
        assertEquals(new Pos(-1, 0, -1), VillageConstruction.centerProbe(v, 0));
        assertTrue(c.planFounding(v, hut(), VillageConstruction.centerProbe(v, 0), w, true, 0));
        build(c, v.jobs.getLast(), w);
        assertTrue(c.centerReady(v));
        // Building the centre ends founding; then a loaded census allows expansion.
        assertFalse(v.founding());
        c.housing(v, 2, 2, 2, true);
        assertTrue(v.canExpand());
    }

    @Test
    void censusDrivesExpansionAndCourtship() throws IOException {
        var c = engine(); var w = new Terrain();
        var v = c.observe("w/village/2", "plains", "w", 0, 0, 0);
        c.buildingLimit(v, 3);
        assertFalse(v.canExpand(), "no census yet");
        c.housing(v, 4, 3, 2, false);
        // A census over unloaded ground does not allow expansion.
        assertFalse(v.canExpand(), "a census over unloaded ground");
        c.housing(v, 4, 3, 2, true);
        assertTrue(v.canExpand());
        // Population 4 plus a spare house's beds gives 6.
        assertEquals(6, v.requiredBeds(), "population plus a spare house");
        assertFalse(c.beginGrowth(v, 0), "no free bed");
        for (int i = 0; i < 3; i++) assertTrue(c.plan(v, hut(), new Pos(10 * i, 0, 0), w, 0));
        // Three open jobs fill the building limit, so a fourth plan is refused.
        assertFalse(v.canExpand(), "3 works open");
        assertFalse(c.plan(v, hut(), new Pos(40, 0, 0), w, 0));
        c.housing(v, 2, 3, 2, true);
        // The new census finds a free bed, and growth can begin.
        assertTrue(c.beginGrowth(v, 0));
    }

    @Test
    void stateSurvivesReloadAndIsWrittenOnlyOnChange() throws IOException {
        var c = engine(); var v = village(c); var w = new Terrain();
        assertTrue(c.plan(v, hut(), new Pos(0, 0, 0), w, 0));
        c.step(v.jobs.getLast(), "f1", true, w);
        c.status(v, "Aguardando."); c.flushStatus();
        c.playerEdited("w", List.of(new Pos(5, 5, 5)));
        c.roadOwned("w", new Pos(6, 6, 6), "stairs");
        c.answerFoundation(c.requestFoundation("a", "w", new Pos(900, 0, 0), 0), FoundingDecision.LATER, 0, 24000);
        Path file = dir.resolve("village-construction.json");
        // With the file deleted, repeating the same observations must not write it again.
        Files.delete(file);
        c.observe(v.id, "plains", "w", 0, 0, 5); c.status(v, "Aguardando."); c.flushStatus();
        c.roadOwned("w", new Pos(6, 6, 6), "stairs");
        assertFalse(Files.exists(file), "nothing changed, nothing written");
        // A changed status is a real change, so this flush writes the file.
        c.status(v, "Aguardando!"); c.flushStatus();
        var loaded = engine();
        var back = loaded.observe(v.id, "plains", "w", 0, 0, 5);
        assertEquals("Aguardando!", back.waiting);
        // One step moved the cursor to 1, and the reloaded job keeps it, along with its blueprint
        // and workplace.
        assertEquals(1, back.jobs.getFirst().cursor);
        assertEquals(hut(), back.jobs.getFirst().prefab);
        assertEquals(v.jobs.getFirst().workplace, back.jobs.getFirst().workplace);
        assertTrue(loaded.protectedAt("w", new Pos(5, 5, 5)));
        assertTrue(loaded.ownsRoad("w", new Pos(6, 6, 6), "stairs"));
        // Road ownership is checked per block; "air" at the same cell is not owned.
        assertFalse(loaded.ownsRoad("w", new Pos(6, 6, 6), "air"));
        // The LATER answer at time 0 saved a retry time of 0 plus one day.
        assertEquals(24000, loaded.foundationRequest("a", "w").retry());
        Files.writeString(file, "{broken");
        // A corrupt file makes the engine constructor throw IOException.
        assertThrows(IOException.class, this::engine);
    }

    @Test
    void workCycleSwingsTwiceThenPlaces() {
        var cycle = new WorkCycle(); var job = new Job(); var worker = java.util.UUID.randomUUID();
        // While not placing, the cycle only waits.
        assertEquals(WorkCycle.Beat.WAIT, cycle.poll(job, worker, false, 0));
        List<WorkCycle.Beat> beats = new ArrayList<>();
        for (long t = 0; t <= 750; t += 50) beats.add(cycle.poll(job, worker, true, t));
        // Polled every 50 up to 750, the non-wait beats are swing, swing, place, then the next
        // swing.
        assertEquals(List.of(WorkCycle.Beat.SWING, WorkCycle.Beat.SWING, WorkCycle.Beat.PLACE, WorkCycle.Beat.SWING),
                beats.stream().filter(b -> b != WorkCycle.Beat.WAIT).toList());
        job.cursor = 1;
        // Moving the cursor gives a new target, so the rhythm restarts with a swing.
        assertEquals(WorkCycle.Beat.SWING, cycle.poll(job, worker, true, 760), "a new target restarts the rhythm");
    }
}
