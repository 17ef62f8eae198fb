package com.peldenor.minecraft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The village construction engine. It plans prefabs on the ground, steps their placement through a
 * {@link World} and keeps the villages, jobs, founding requests, player edits and owned blocks in
 * {@code village-construction.json}.
 */
public final class VillageConstruction {
    /** A world position, or a prefab-local offset, depending on context. */
    public record Pos(int x, int y, int z) {
        public Pos add(int dx, int dy, int dz) { return new Pos(x + dx, y + dy, z + dz); }
    }

    /** One planned block, at a local offset from the job origin. */
    public record Cell(int x, int y, int z, String block) {}

    /** A prefab: its template id, fingerprint, template size and non-air cells. */
    public record Blueprint(String id, String fingerprint, int width, int height, int depth, List<Cell> cells) {}

    /** One building of a village, or a work gesture handed to a {@link WorkCycle}. */
    public static final class Job {
        public Pos origin;
        public Blueprint prefab;
        public boolean complete, civic, workshop, farm, lightingOnly;
        public int cursor;
        public List<Ground> ground = new ArrayList<>();
        public int groundCursor;
        public List<Integer> placementOrder = new ArrayList<>();
        public Map<String, String> irrigationWater;
        public Pos workplace, groundWorkplace;
        public int groundOffset;
    }

    /** One terrain operation done before placing: the cell, the state it expects and the one it leaves. */
    public record Ground(Pos position, String before, String after) {}

    public enum FoundingStage { NONE, HOUSE, COMPANION, CENTER, DONE }

    /** A village known to the engine. Callers only read its fields. */
    public static final class Village {
        public String id, world, style;
        public int x, z;
        public List<Job> jobs = new ArrayList<>();
        public String waiting = "";
        public FoundingStage foundingStage = FoundingStage.NONE;
        public String founder, companion, centerPrefab;
        public boolean censusReady;
        public int beds, population;
        /** Plaza origin given to found; centerProbe and foundingProbe search around it. */
        private Pos center;
        /** Reapplied on every poll or census, so they are not saved. spare is the bed count of one spare house. */
        private transient int prosperity, spare, limit = 3;

        /** The first unfinished job; while founding it is the only one. */
        public Job active() {
            for (Job job : jobs) if (!job.complete) return job;
            return null;
        }
        public boolean founding() {
            return foundingStage == FoundingStage.HOUSE || foundingStage == FoundingStage.COMPANION
                    || foundingStage == FoundingStage.CENTER;
        }
        /** Residents plus the beds of one spare house. */
        public int requiredBeds() { return population + spare; }
        /** One workshop at once, and one more for every three finished houses. */
        public boolean canWorkshop() { return canExpand() && count(j -> j.workshop) <= count(j -> !j.civic && j.complete) / 3; }
        /** A village gets a single compact farm. */
        public boolean canFarm() { return canExpand() && count(j -> j.farm) == 0; }
        /** Not founding, a census of fully loaded ground has run, and fewer than the limit of works are open. */
        public boolean canExpand() {
            return !founding() && censusReady && count(j -> !j.complete && !j.lightingOnly) < limit;
        }
        private long count(Predicate<Job> test) { return jobs.stream().filter(test).count(); }
    }

    /**
     * The swing and place rhythm of one worker on one target: two swings 250 ms apart, then a place,
     * then again. A new worker, origin or cursor restarts it; so does a poll while not ready.
     */
    public static final class WorkCycle {
        public enum Beat { SWING, PLACE, WAIT }
        private UUID worker; private Pos target; private int cursor, swings; private long next;

        public Beat poll(Job gesture, UUID worker, boolean ready, long nowMillis) {
            if (!worker.equals(this.worker) || !Objects.equals(gesture.origin, target) || gesture.cursor != cursor) {
                this.worker = worker; target = gesture.origin; cursor = gesture.cursor; swings = 0; next = nowMillis;
            }
            if (!ready) { swings = 0; return Beat.WAIT; }
            if (nowMillis < next) return Beat.WAIT;
            next = nowMillis + 250L;
            if (swings++ < 2) return Beat.SWING;
            swings = 0;
            return Beat.PLACE;
        }
        public void reset() { worker = null; }
    }

    /**
     * The world as the engine sees it around one prefab at one origin. Tokens are block state strings
     * comparable to {@link Cell#block()}; "air" is no block and no fluid; null is unloaded. The
     * defaults are the passive answers of a view that never changes the world.
     */
    public interface World {
        String read(Pos p);
        /** Places this cell's prefab state; allowed only into air or accepted water or field soil. */
        boolean place(Pos p, String block);
        boolean foundation(Pos p);
        boolean walkingSupport(Pos p);
        /** The live block satisfies the planned one; may release a reusable player edit. */
        boolean matches(Pos p, String expected, String actual);
        boolean occupied(Pos p);
        boolean protectedAt(Pos p);
        boolean ownedLight(Pos p);
        boolean soil(Pos p);
        /** Natural soil that stays where the plan wants farmland on a compact farm's base layer. */
        boolean keepEmbeddedSoil(Pos p, String expected);
        boolean fillSupport(Pos p);
        String fillMaterial(Pos p);
        /** Fill material over support, chosen from the ground around surface. */
        String fillMaterial(Pos support, Pos surface);
        boolean matchesFill(Pos p, String expected, String actual);
        /** Like matches, without protection checks or side effects. */
        default boolean matchesReadOnly(Pos p, String expected, String actual) { return matches(p, expected, actual); }
        default boolean removeLight(Pos p) { return false; }
        default boolean readyToPlace(Pos p, String expected) { return !protectedAt(p) && "air".equals(read(p)); }
        /** A mismatching placed cell the engine may set again before the job completes. */
        default boolean repairablePrefab(Pos p, String expected, String actual) {
            return !protectedAt(p) && "air".equals(actual) && repairRemovedPrefab(p);
        }
        default boolean repairRemovedPrefab(Pos p) { return false; }
        /** The world hands back released player edits and removed cells, so a finished cursor is checked once more. */
        default boolean reuseTerrainEdits() { return false; }
        /** Soil in the three lowest layers that the plan does not call for. */
        default boolean clearAddedSoil(Pos p) { return false; }
        /** Removes soil ("air" after) or fills air with dirt or cobblestone when p still reads before. */
        default boolean level(Pos p, String before, String after) { return false; }
    }

    public enum FoundingDecision { PENDING, LATER, YES, NO }

    /** A settler's wish to found a village at position; retry is the clock at which LATER asks again. */
    public record FoundingRequest(String founder, String world, Pos position, FoundingDecision decision, long retry) {}

    /** Costly ground previews allowed in one work poll, shared by every village. */
    public static final class PlotBudget {
        private int left = 4;
        public boolean available() { return left > 0; }
        public boolean next() { if (left == 0) return false; left--; return true; }
    }

    /** What village-construction.json holds. Map keys that are positions are written as pairs. */
    private static final class State {
        Map<String, Village> villages = new LinkedHashMap<>();
        Map<String, FoundingRequest> requests = new HashMap<>();
        Map<String, List<Pos>> denied = new HashMap<>();
        Map<String, Set<Pos>> edits = new HashMap<>();
        Map<String, Map<Pos, String>> lights = new HashMap<>(), roads = new HashMap<>();
    }

    /** Which unit of work a job is at: its ground operations, its placements, a repair, or nothing left. */
    private record Next(int phase, int index) {}

    private static final Gson GSON = new GsonBuilder().enableComplexMapKeySerialization().create();
    /** Seats tried by previewAtGround, relative to the ground height: on it, sunk one block, raised one. */
    private static final int[] SEATS = {0, -1, 1};
    /** Standing spots lie 3 cells outside the footprint, clear of the 2-cell reserved zone around it. */
    private static final int REACH = 3;
    /** Soil is cut at most this many layers up from the origin, and air filled at most 2 below it. */
    private static final int CUT = 3, FILL = 2;

    private final Path file;
    private final State state;
    private boolean dirty, failed;
    private long revision;
    private final VillageSites.Index sites = new VillageSites.Index(this);

    /** Loads the saved state; a missing file is an empty state and an unreadable one throws. */
    public VillageConstruction(Path file) throws IOException {
        this.file = file;
        State loaded = new State();
        if (Files.exists(file)) try { loaded = GSON.fromJson(Files.readString(file), State.class); }
        catch (JsonParseException bad) { throw new IOException("Unreadable village construction file " + file, bad); }
        if (loaded == null) throw new IOException("Empty village construction file " + file);
        state = loaded;
    }

    public Collection<Village> villages() { return Collections.unmodifiableCollection(state.villages.values()); }

    /** The same instance for an id on every call; a new village is saved at once. */
    public Village observe(String id, String style, String world, int x, int z, int prosperity) throws IOException {
        Village v = state.villages.get(id);
        if (v == null) {
            v = new Village(); v.id = id; v.style = style; v.world = world; v.x = x; v.z = z;
            state.villages.put(id, v); save();
        }
        v.prosperity = prosperity;
        return v;
    }

    /** The engine plans no lighting-only jobs and takes no new lights, which is what false asks; nothing changes. */
    public void lightingRequired(Village v, boolean required) {}

    /** At most limit works (unfinished jobs that are not lighting) open at once. */
    public void buildingLimit(Village v, int limit) { v.limit = limit; }

    /** Sets the waiting text; it is saved by the next flushStatus. */
    public void status(Village v, String text) {
        if (v == null || v.waiting.equals(text)) return;
        v.waiting = text; dirty = true;
    }

    /** Saves status and work progress changed since the last save; nothing when nothing changed. */
    public void flushStatus() throws IOException { if (dirty) save(); }

    /** The census: residents, usable beds and the spare house's beds. A census over unloaded ground is not usable. */
    public void housing(Village v, int population, int beds, int spare, boolean loaded) {
        v.population = population; v.beds = beds; v.spare = spare; v.censusReady = loaded;
    }

    public void playerEdited(String world, List<Pos> positions) throws IOException {
        if (state.edits.computeIfAbsent(world, key -> new HashSet<>()).addAll(positions)) save();
    }

    public Collection<Pos> playerEdits(String world) {
        return Collections.unmodifiableSet(state.edits.getOrDefault(world, Set.of()));
    }

    public void releasePlayerEdits(String world, Collection<Pos> positions) throws IOException {
        Set<Pos> edits = state.edits.get(world);
        if (edits != null && edits.removeAll(positions)) save();
    }

    public boolean protectedAt(String world, Pos p) { return state.edits.getOrDefault(world, Set.of()).contains(p); }

    /** False once a save has failed. */
    public boolean canMutate() { return !failed; }

    /** Rises whenever jobs are added or finished. */
    public long revision() { return revision; }

    /**
     * Null within 150 blocks of a denied site. Otherwise the founder's YES request, a LATER one before
     * its retry clock, or a PENDING one within 4 blocks; anything else becomes a new PENDING request here.
     */
    public FoundingRequest requestFoundation(String founder, String world, Pos position, long clock) throws IOException {
        if (foundationDenied(world, position)) return null;
        FoundingRequest r = foundationRequest(founder, world);
        if (r != null && (r.decision() == FoundingDecision.YES || r.decision() == FoundingDecision.LATER && clock < r.retry()
                || r.decision() == FoundingDecision.PENDING && near(position.x(), position.z(), r.position().x(), r.position().z(), 4)))
            return r;
        r = new FoundingRequest(founder, world, position, FoundingDecision.PENDING, 0L);
        state.requests.put(founder, r); save();
        return r;
    }

    public FoundingRequest foundationRequest(String founder, String world) {
        FoundingRequest r = state.requests.get(founder);
        return r != null && r.world().equals(world) ? r : null;
    }

    /** "Não" keeps foundings out of 150 blocks of the site, for every villager. */
    public boolean foundationDenied(String world, Pos p) {
        return state.denied.getOrDefault(world, List.of()).stream().anyMatch(d -> near(p.x(), p.z(), d.x(), d.z(), 150));
    }

    /**
     * Answers the founder's current PENDING request: YES keeps it as YES, LATER asks again a day later,
     * NO denies the site and drops the request. A stale request is refused.
     */
    public boolean answerFoundation(FoundingRequest request, FoundingDecision decision, long clock, long dayLength) throws IOException {
        if (request.decision() != FoundingDecision.PENDING || !request.equals(state.requests.get(request.founder()))) return false;
        if (decision == FoundingDecision.NO) {
            state.requests.remove(request.founder());
            state.denied.computeIfAbsent(request.world(), key -> new ArrayList<>()).add(request.position());
        } else state.requests.put(request.founder(), new FoundingRequest(request.founder(), request.world(),
                request.position(), decision, decision == FoundingDecision.LATER ? clock + dayLength : 0L));
        save();
        return true;
    }

    /** Starts founding at HOUSE with the plaza to come at centerOrigin; the request is used up. */
    public void found(Village v, String founder, String centerPrefab, Pos centerOrigin) throws IOException {
        v.foundingStage = FoundingStage.HOUSE; v.founder = founder; v.centerPrefab = centerPrefab; v.center = centerOrigin;
        state.requests.remove(founder); save();
    }

    /** The starter house holds two residents once capacity (beds of finished houses) reaches 2. */
    public boolean starterReady(Village v, int capacity) throws IOException {
        if (capacity < 2) return false;
        v.foundingStage = FoundingStage.COMPANION; save();
        return true;
    }

    public void reserveCompanion(Village v, String uuid) throws IOException { v.companion = uuid; save(); }

    /** The companion lives here; the plaza comes next. Repeated calls change nothing. */
    public void companionArrived(Village v, String npcId, long wallMillis) throws IOException {
        if (v.foundingStage != FoundingStage.COMPANION) return;
        v.companion = npcId; v.foundingStage = FoundingStage.CENTER; save();
    }

    /** True once the plaza is finished, which ends founding. */
    public boolean centerReady(Village v) throws IOException {
        if (v.jobs.stream().noneMatch(j -> j.civic && !j.workshop && !j.farm && j.complete)) return false;
        if (v.foundingStage != FoundingStage.DONE) { v.foundingStage = FoundingStage.DONE; save(); }
        return true;
    }

    /** The footprint at origin comes within 2 columns of a job of any village in this world (x and z only). */
    public boolean overlaps(Village v, Blueprint prefab, Pos origin) {
        for (Village other : state.villages.values()) if (other.world.equals(v.world))
            for (Job j : other.jobs)
                if (origin.x() < j.origin.x() + j.prefab.width() + 2 && j.origin.x() < origin.x() + prefab.width() + 2
                        && origin.z() < j.origin.z() + j.prefab.depth() + 2 && j.origin.z() < origin.z() + prefab.depth() + 2)
                    return true;
        return false;
    }

    /**
     * Tries the seats of {@link #SEATS} over ground and keeps the workable one with the least ground
     * work; null when every seat is unloaded, protected or unworkable. The job is not added.
     */
    public Job previewAtGround(Village v, Blueprint prefab, Pos ground, Function<Pos, World> worldAt) {
        Job best = null;
        for (int offset : SEATS) {
            Pos origin = ground.add(0, offset, 0);
            Job job = seat(v, prefab, origin, worldAt.apply(origin), offset);
            if (job != null && (best == null || job.ground.size() < best.ground.size())) best = job;
            if (best != null && best.ground.isEmpty()) break;
        }
        return best;
    }

    /** The starter house (civic false) or the plaza (civic true), while founding and nothing else is open. */
    public boolean planFounding(Village v, Blueprint prefab, Pos origin, World world, boolean civic, int groundOffset) throws IOException {
        return v.founding() && v.active() == null && add(v, prefab, origin, world, groundOffset, civic, false, false, List.of());
    }

    public boolean plan(Village v, Blueprint prefab, Pos origin, World world, int groundOffset) throws IOException {
        return v.canExpand() && add(v, prefab, origin, world, groundOffset, false, false, false, List.of());
    }

    public boolean planWorkshop(Village v, Blueprint prefab, Pos origin, World world, int groundOffset) throws IOException {
        return v.canWorkshop() && add(v, prefab, origin, world, groundOffset, true, true, false, List.of());
    }

    /** order maps the i-th placement to a cell index. */
    public boolean planFarm(Village v, Blueprint prefab, Pos origin, World world, int groundOffset, List<Integer> order) throws IOException {
        return v.canFarm() && add(v, prefab, origin, world, groundOffset, true, false, true, order);
    }

    private boolean add(Village v, Blueprint prefab, Pos origin, World world, int groundOffset, boolean civic,
                        boolean workshop, boolean farm, List<Integer> order) throws IOException {
        if (failed || overlaps(v, prefab, origin)) return false;
        Job job = seat(v, prefab, origin, world, groundOffset);
        if (job == null) return false;
        job.civic = civic; job.workshop = workshop; job.farm = farm; job.placementOrder = new ArrayList<>(order);
        v.jobs.add(job); revision++; save();
        return true;
    }

    /** A job for prefab at origin with its ground work and standing spot, or null if the site is unworkable. */
    private Job seat(Village v, Blueprint prefab, Pos origin, World world, int groundOffset) {
        List<Ground> ground = groundWork(prefab, origin, world);
        if (ground == null) return null;
        Job job = new Job();
        job.origin = origin; job.prefab = prefab; job.ground = ground; job.groundOffset = groundOffset;
        job.workplace = job.groundWorkplace = standing(job, world, false, sites.zones(v.world));
        return job.workplace == null ? null : job;
    }

    /**
     * Ground work for the prefab at origin: soil to cut (top down) where the plan wants another block
     * or, above the lowest layer, nothing; then air to fill (bottom up) under columns whose lowest
     * layer is planned. Null when a cell is unloaded or protected, a solid block stands where the plan
     * wants air above the lowest layer, a foreign block holds a planned cell, or a column lacks support
     * within reach. Air planned by the prefab is not stored, so cells it leaves out are air.
     */
    private static List<Ground> groundWork(Blueprint prefab, Pos origin, World world) {
        Map<Pos, String> plan = new HashMap<>();
        for (Cell c : prefab.cells()) plan.put(new Pos(c.x(), c.y(), c.z()), c.block());
        List<Ground> cuts = new ArrayList<>(), fills = new ArrayList<>();
        for (int x = 0; x < prefab.width(); x++) for (int z = 0; z < prefab.depth(); z++) {
            for (int y = prefab.height() - 1; y >= 0; y--) {
                Pos p = origin.add(x, y, z);
                String live = world.read(p), want = plan.get(new Pos(x, y, z));
                if (live == null || world.protectedAt(p)) return null;
                if ("air".equals(live) || want != null && (world.matchesReadOnly(p, want, live) || world.keepEmbeddedSoil(p, want))) continue;
                if (y < CUT && (want != null || y > 0) && world.soil(p)) cuts.add(new Ground(p, live, "air"));
                else if (want != null || y > 0 && world.foundation(p)) return null;
            }
            if (!plan.containsKey(new Pos(x, 0, z))) continue;
            Pos top = origin.add(x, -1, z);
            if (world.foundation(top)) continue;
            int depth = 0;
            while (depth <= FILL && "air".equals(world.read(top.add(0, -depth, 0)))) depth++;
            String material = depth == 0 || depth > FILL ? null : world.fillMaterial(top.add(0, -depth, 0), top);
            if (material == null) return null;
            for (int y = depth - 1; y >= 0; y--) {
                if (world.protectedAt(top.add(0, -y, 0))) return null;
                fills.add(new Ground(top.add(0, -y, 0), "air", material));
            }
        }
        cuts.addAll(fills);
        return cuts;
    }

    /**
     * A standing spot on the ring REACH cells outside the footprint, nearest the middle of a side
     * first, at the origin's height or up to 2 above or below, whose body stays out of every zone.
     */
    private static Pos standing(Job job, World world, boolean room, List<VillageSites.Box> zones) {
        int x0 = job.origin.x() - REACH, z0 = job.origin.z() - REACH;
        int x1 = job.origin.x() + job.prefab.width() + REACH - 1, z1 = job.origin.z() + job.prefab.depth() + REACH - 1;
        List<Pos> ring = new ArrayList<>();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            if (x == x0 || x == x1 || z == z0 || z == z1) ring.add(new Pos(x, job.origin.y(), z));
        ring.sort(Comparator.comparingLong(p -> square(2L * p.x() - x0 - x1) + square(2L * p.z() - z0 - z1)));
        for (Pos p : ring) for (int dy : new int[] {0, 1, -1, 2, -2}) {
            Pos at = p.add(0, dy, 0);
            if (stand(world, at, room) && !VillageSites.inside(zones, new VillageSites.Box(at.x() + .2, at.y(),
                    at.z() + .2, at.x() + .8, at.y() + 1.95, at.z() + .8))) return at;
        }
        return null;
    }

    private static long square(long value) { return value * value; }

    /** Walkable floor with clear feet and head; with room, also no entity in the way. */
    private static boolean stand(World world, Pos p, boolean room) {
        return world.walkingSupport(p.add(0, -1, 0)) && "air".equals(world.read(p))
                && "air".equals(world.read(p.add(0, 1, 0))) && !(room && world.occupied(p));
    }

    public Pos approach(Job job, World world) { return approach(job, world, false); }

    /**
     * The job's standing spot while it still stands; otherwise a new spot on the ring, kept as the
     * job's workplace. Falls back to the old spot when none is found. standingRoom is set when the
     * builder is inside the footprint: the spot must then be free of other entities too.
     */
    public Pos approach(Job job, World world, boolean standingRoom) {
        Pos current = workplace(job);
        if (stand(world, current, standingRoom)) return current;
        Village v = owner(job);
        Pos found = standing(job, world, standingRoom, v == null ? List.of() : sites.zones(v.world));
        if (found == null) return current;
        job.workplace = found;
        if (job.groundWorkplace != null) job.groundWorkplace = found;
        dirty = true;
        return found;
    }

    /**
     * One unit of work: the next ground operation, else the next placement in placement order, else
     * (where the world hands cells back) the first placed cell to repair, else completion. Cells that
     * match, are protected or hold a foreign block are passed over. Returns true only when a block
     * changed, at nextBlock's position. With place false nothing in the world changes; the cursors
     * only move over work that is already done. A template changed since planning stops the job.
     */
    public boolean step(Job job, String fingerprint, boolean place, World world) throws IOException {
        if (job.complete || failed) return false;
        Village v = owner(job);
        if (!job.prefab.fingerprint().equals(fingerprint)) {
            status(v, "Aguardando: o modelo desta obra mudou desde o planejamento.");
            return false;
        }
        Next next = next(job, world);
        int ground = next.phase() == 0 ? next.index() : job.ground.size(), cells = job.prefab.cells().size();
        int cursor = next.phase() == 0 ? job.cursor : next.phase() == 1 ? next.index() : cells;
        if (ground != job.groundCursor || cursor != job.cursor) { job.groundCursor = ground; job.cursor = cursor; dirty = true; }
        if (next.phase() == 3) {
            job.complete = true; revision++; status(v, ""); save();
            return false;
        }
        status(v, next.phase() == 0 ? "Preparando o terreno da obra: " + ground + "/" + job.ground.size() + "."
                : "Construindo: " + cursor + "/" + cells + " blocos.");
        if (!place) return false;
        if (next.phase() == 0) {
            Pos p = job.ground.get(ground).position();
            if (!world.level(p, world.read(p), job.ground.get(ground).after())) return false;
            job.groundCursor++; dirty = true;
            return true;
        }
        Cell c = cell(job, next.index());
        Pos p = job.origin.add(c.x(), c.y(), c.z());
        String live = world.read(p);
        if (live == null || world.occupied(p)) return false;
        if (world.ownedLight(p)) return world.removeLight(p);
        // Soil the plan does not call for is cut first; the block goes in on the next step.
        if (next.phase() == 1 && !world.readyToPlace(p, c.block())) return world.level(p, live, "air");
        if (!world.place(p, c.block())) return false;
        if (next.phase() == 1) job.cursor++;
        dirty = true;
        return true;
    }

    private static Cell cell(Job job, int i) {
        return job.prefab.cells().get(job.placementOrder.isEmpty() ? i : job.placementOrder.get(i));
    }

    /**
     * The unit step works on next. A ground operation is done once its cut cell is no longer soil or
     * its fill cell no longer air (or has no support left); the exposed soil may have turned to grass,
     * so the live token is what level gets.
     */
    private static Next next(Job job, World world) {
        for (int i = job.groundCursor; i < job.ground.size(); i++) {
            Pos p = job.ground.get(i).position();
            String live = world.read(p);
            if (live == null || !world.protectedAt(p) && ("air".equals(job.ground.get(i).after()) ? world.soil(p)
                    : "air".equals(live) && world.fillSupport(p.add(0, -1, 0)))) return new Next(0, i);
        }
        int cells = job.prefab.cells().size();
        for (int i = job.cursor; i < cells; i++) {
            Cell c = cell(job, i);
            Pos p = job.origin.add(c.x(), c.y(), c.z());
            String live = world.read(p);
            if (live == null || !world.protectedAt(p) && !world.matches(p, c.block(), live)
                    && (world.readyToPlace(p, c.block()) || world.ownedLight(p) || world.clearAddedSoil(p))) return new Next(1, i);
        }
        if (world.reuseTerrainEdits()) for (int i = 0; i < cells; i++) {
            Cell c = cell(job, i);
            Pos p = job.origin.add(c.x(), c.y(), c.z());
            String live = world.read(p);
            if (live != null && !world.matches(p, c.block(), live) && world.repairablePrefab(p, c.block(), live)) return new Next(2, i);
        }
        return new Next(3, cells);
    }

    /** The village holding this job, or null for a gesture or a preview. */
    private Village owner(Job job) {
        for (Village v : state.villages.values()) for (Job j : v.jobs) if (j == job) return v;
        return null;
    }

    public Collection<Pos> ownedLights(String world) {
        return Collections.unmodifiableSet(state.lights.getOrDefault(world, Map.of()).keySet());
    }

    /** Owned, and the recorded state is still the live one. */
    public boolean ownsLight(String world, Pos p, String state) {
        return Objects.equals(state, this.state.lights.getOrDefault(world, Map.of()).get(p));
    }

    public void lightRemoved(String world, Pos p) throws IOException {
        Map<Pos, String> lights = state.lights.get(world);
        if (lights != null && lights.remove(p) != null) save();
    }

    /** A ramp block the engine placed, with its placed state. */
    public void roadOwned(String world, Pos p, String state) throws IOException {
        if (!state.equals(this.state.roads.computeIfAbsent(world, key -> new HashMap<>()).put(p, state))) save();
    }

    /** Recorded, and the block has not changed since. */
    public boolean ownsRoad(String world, Pos p, String state) {
        return Objects.equals(state, this.state.roads.getOrDefault(world, Map.of()).get(p));
    }

    /** Merges the water cells seen in a farm's body, keyed "dx,dy,dz" from the origin. */
    public void irrigationObserved(Job job, Map<Pos, String> cells) throws IOException {
        if (job.irrigationWater == null) job.irrigationWater = new HashMap<>();
        boolean changed = false;
        for (var e : cells.entrySet()) {
            Pos p = e.getKey();
            String key = (p.x() - job.origin.x()) + "," + (p.y() - job.origin.y()) + "," + (p.z() - job.origin.z());
            changed |= !e.getValue().equals(job.irrigationWater.put(key, e.getValue()));
        }
        if (changed) save();
    }

    /** A courtship may start when a free bed exists. */
    public boolean beginGrowth(Village v, long wallMillis) { return v.censusReady && v.beds > v.population; }

    /** Writes the whole state to a temporary file and moves it over the save; a failure stops changes. */
    private void save() throws IOException {
        try {
            QuestLedger.write(file, GSON.toJson(state));
            dirty = false;
        } catch (IOException failure) {
            failed = true;
            throw failure;
        }
    }

    /** Horizontal distance within radius, inclusive. */
    public static boolean near(double ax, double az, double bx, double bz, double radius) {
        return (ax - bx) * (ax - bx) + (az - bz) * (az - bz) <= radius * radius;
    }

    /** The clock's time of day lies in [start, end). */
    public static boolean workDay(long clock, long dayLength, long start, long end) {
        long time = Math.floorMod(clock, dayLength);
        return time >= start && time < end;
    }

    /** SHA-256 of the text in hex, the same on every run. */
    public static String fingerprint(String text) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException missing) { throw new IllegalStateException(missing); }
    }

    /** The line /peldenor village shows before the open works and the waiting text. */
    public static String describe(Village v) {
        if (v == null) return "Este morador ainda não pertence a uma vila registrada.";
        String kind = switch (v.foundingStage) {
            case HOUSE -> "Nova vila: construindo a casa para dois moradores";
            case COMPANION -> "Nova vila: aguardando o companheiro";
            case CENTER -> "Nova vila: preparando a praça";
            case DONE -> "Vila fundada";
            default -> "Vila nativa";
        };
        return kind + " (" + v.style + ") · Moradores: " + v.population + " · Camas: "
                + (v.censusReady ? v.beds + "/" + v.requiredBeds() : "contagem pendente") + " · Prosperidade: "
                + v.prosperity + " · Construções concluídas: " + v.jobs.stream().filter(j -> j.complete).count();
    }

    /** Where the builder stands: the workplace (a planned job's ground work spot is always the same one), else the origin. */
    public static Pos workplace(Job job) {
        return job.workplace != null ? job.workplace : job.origin;
    }

    /** The cell the next step(..., true, ...) acts on; the origin once nothing is left. */
    public static Pos nextBlock(Job job, World world) {
        Next next = next(job, world);
        if (next.phase() == 0) return job.ground.get(next.index()).position();
        if (next.phase() == 3) return job.origin;
        Cell c = cell(job, next.index());
        return job.origin.add(c.x(), c.y(), c.z());
    }

    /** The rectangle does not overlap the footprint (strictly; touching is outside). */
    public static boolean workerOutside(Job job, double minX, double minZ, double maxX, double maxZ) {
        return maxX <= job.origin.x() || minX >= job.origin.x() + job.prefab.width()
                || maxZ <= job.origin.z() || minZ >= job.origin.z() + job.prefab.depth();
    }

    /** The builder's body is inside the footprint, so its spot must be free of others. */
    public static boolean needsStandingRoom(Job job, double minX, double minZ, double maxX, double maxZ) {
        return !workerOutside(job, minX, minZ, maxX, maxZ);
    }

    /**
     * Starter house candidate: a spiral of 2-block steps (12 rings, then again) around the planned
     * plaza's middle; null where it would come within 3 columns of the plaza.
     */
    public static Pos foundingProbe(Village v, Blueprint house, int centerWidth, int centerDepth, int index) {
        if (v.center == null) return null;
        Pos o = spiral(v.center.add(centerWidth / 2 - house.width() / 2, 0, centerDepth / 2 - house.depth() / 2), index, 12, 2);
        return o.x() < v.center.x() + centerWidth + REACH && v.center.x() < o.x() + house.width() + REACH
                && o.z() < v.center.z() + centerDepth + REACH && v.center.z() < o.z() + house.depth() + REACH ? null : o;
    }

    /** Plaza candidate: the planned origin, then a spiral of 2-block steps (5 rings, then again). */
    public static Pos centerProbe(Village v, int index) { return v.center == null ? null : spiral(v.center, index, 5, 2); }

    /**
     * Position index (modulo the count) of a square spiral with step-block steps: the centre, then ring r
     * of 8r positions, each ring one side after another.
     */
    static Pos spiral(Pos center, int index, int rings, int step) {
        int k = Math.floorMod(index, (2 * rings + 1) * (2 * rings + 1)), r = 0;
        while ((2 * r + 1) * (2 * r + 1) <= k) r++;
        if (r == 0) return center;
        int m = k - (2 * r - 1) * (2 * r - 1), t = m % (2 * r) - r;
        int[] d = switch (m / (2 * r)) {
            case 0 -> new int[] {t, -r}; case 1 -> new int[] {r, t}; case 2 -> new int[] {-t, r}; default -> new int[] {-r, -t};
        };
        return center.add(step * d[0], 0, step * d[1]);
    }
}
