package com.peldenor.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.peldenor.minecraft.VillageConstruction.Blueprint;
import com.peldenor.minecraft.VillageConstruction.Job;
import com.peldenor.minecraft.VillageConstruction.Pos;
import com.peldenor.minecraft.VillageConstruction.Village;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Access routes from buildings to the village streets: planned as a chain of walkable surfaces,
 * reserved under a key and turned into road one surface per work beat. Saved in
 * {@code <save>.access.json}.
 */
public final class VillagePaths {
    private static final Gson GSON = new Gson();
    /** Surfaces a search may visit before it gives up, since a plot search runs it many times. */
    private static final int SEARCH_LIMIT = 4096;
    /** Free blocks kept between probed plots, so a route fits between the 2-block site margins. */
    private static final int PLOT_GAP = 5;

    /** ROAD floors are already road; GROUND floors are soil that becomes road; OTHER floors only bear a walker. */
    public enum Kind { ROAD, GROUND, OTHER }

    /** A cell a villager stands in; its floor is one below and its head one above. */
    public record Surface(Pos feet, Kind kind) {}

    /** Surfaces run from the entrance to the street; {@code cursor} counts those already done. */
    public static final class Route {
        public List<Surface> surfaces = new ArrayList<>();
        public int cursor;
        /** Why {@link #step} is holding, shown after the status line; never saved. */
        public transient String pause = "";
        public boolean complete() { return cursor >= surfaces.size(); }
        /** The floor that the next step turns into road. */
        public Pos target() { return surfaces.get(cursor).feet().add(0, -1, 0); }
        /** The builder stands on the last surface done, or on the first one before any. */
        public Pos workplace() { return surfaces.get(Math.max(0, cursor - 1)).feet(); }
    }

    /** The level as routes see it; a planning view may read vegetation it will cut as air. */
    public interface World {
        /** The standing cell of column (x, z) nearest y (dry floor, passable feet and head), or null; flag is passed through from find. */
        Surface surface(int x, int z, int y, boolean flag);
        /** The block at p as a floor: ROAD, GROUND (soil that pave turns into road) or OTHER; null when unloaded. */
        Kind floor(Pos p);
        /** True when p must not be changed (a player edit). */
        boolean protectedAt(Pos p);
        /** Turns the GROUND floor at p into road after rechecking it live; false when nothing changed. */
        boolean pave(Pos p);
    }

    private final Path file;
    private final Map<String, Route> routes;

    public VillagePaths(Path file) throws IOException {
        this.file = file;
        routes = read(file, new TypeToken<LinkedHashMap<String, Route>>() {}, new LinkedHashMap<>());
    }

    /** The stored route itself, which later steps keep changing, or null. */
    public Route get(String key) { return routes.get(key); }

    public void reserve(String key, Route route) throws IOException { routes.put(key, route); write(file, routes); }

    /**
     * A reserved route of this dimension (keys start with the village id, which starts with the
     * dimension) conflicts when one of its surfaces lies in the plot grown by 2 on each side.
     */
    public boolean conflictsWithPlot(String world, Job plot) {
        for (var entry : routes.entrySet()) if (entry.getKey().startsWith(world + "/"))
            for (Surface s : entry.getValue().surfaces)
                if (s.feet().x() >= plot.origin.x() - 2 && s.feet().x() < plot.origin.x() + plot.prefab.width() + 2
                        && s.feet().z() >= plot.origin.z() - 2 && s.feet().z() < plot.origin.z() + plot.prefab.depth() + 2) return true;
        return false;
    }

    /**
     * Probe {@code index} of an outward square spiral of grid points around the village centre,
     * spaced by the plan's larger side plus a gap and kept within 112 blocks; the index wraps.
     * The returned origin centres the plan on its grid point; its y is a placeholder, since the
     * caller grounds the column.
     */
    public static Pos plotProbe(Village v, Blueprint plan, int index) {
        int size = Math.max(plan.width(), plan.depth()), step = size + PLOT_GAP, rings = Math.max(1, (112 - size) / step);
        // The spiral's centre is the village itself, so probes start on its first ring.
        return VillageConstruction.spiral(new Pos(v.x - plan.width() / 2, 0, v.z - plan.depth() / 2),
                Math.floorMod(index, 4 * rings * (rings + 1)) + 1, rings, step);
    }

    /**
     * Breadth-first search from the standing cell at {@code start} to the nearest street cell,
     * over 4-neighbour surfaces climbing at most one block. Every surface passes {@code allowed},
     * is road or soil, and a soil floor is not protected. Null when no street is reached within
     * the search limit.
     */
    public static Route find(Pos start, List<Pos> streets, World world, boolean flag, Predicate<Pos> allowed) {
        if (streets.isEmpty()) return null;
        Set<Pos> goals = new HashSet<>(streets);
        Surface first = world.surface(start.x(), start.z(), start.y(), flag);
        if (!usable(first, world, allowed)) return null;
        Map<Pos, Surface> previous = new HashMap<>(); previous.put(first.feet(), null);
        ArrayDeque<Surface> open = new ArrayDeque<>(List.of(first));
        while (!open.isEmpty()) {
            Surface s = open.poll();
            if (goals.contains(s.feet())) {
                Route route = new Route();
                for (Surface at = s; at != null; at = previous.get(at.feet())) route.surfaces.add(at);
                Collections.reverse(route.surfaces);
                return route;
            }
            for (int[] d : new int[][] {{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
                Surface next = world.surface(s.feet().x() + d[0], s.feet().z() + d[1], s.feet().y(), flag);
                if (next == null || Math.abs(next.feet().y() - s.feet().y()) > 1 || previous.containsKey(next.feet())
                        || previous.size() >= SEARCH_LIMIT || !usable(next, world, allowed)) continue;
                previous.put(next.feet(), s); open.add(next);
            }
        }
        return null;
    }

    private static boolean usable(Surface s, World world, Predicate<Pos> allowed) {
        return s != null && allowed.test(s.feet()) && (s.kind() == Kind.ROAD
                || s.kind() == Kind.GROUND && !world.protectedAt(s.feet().add(0, -1, 0)));
    }

    /**
     * Checks floors only, so vegetation still standing on the route does not fail it: every
     * floor is loaded, the surfaces done and those found on road are still road, and the rest
     * are road or unprotected soil.
     */
    public static boolean safe(Route route, World world) {
        for (int i = 0; i < route.surfaces.size(); i++) {
            Surface s = route.surfaces.get(i); Pos floor = s.feet().add(0, -1, 0); Kind live = world.floor(floor);
            if (live != Kind.ROAD && (i < route.cursor || s.kind() == Kind.ROAD || live != Kind.GROUND || world.protectedAt(floor))) return false;
        }
        return true;
    }

    /**
     * Advances past the next surface when its floor is already road, or, when ready, turns that
     * soil floor into road. Returns true when the cursor advanced. The file is written when a
     * floor changed or the route completed; a lost skip is redone, since road counts as done.
     */
    public boolean step(Route route, boolean ready, World world) throws IOException {
        if (route.complete()) return false;
        Surface s = route.surfaces.get(route.cursor); Pos floor = route.target(); Kind live = world.floor(floor);
        if (live == Kind.ROAD) {
            route.cursor++; route.pause = "";
            if (route.complete()) write(file, routes);
            return true;
        }
        if (live == null) { route.pause = "Aguardando o trecho carregar."; return false; }
        if (s.kind() == Kind.ROAD || live != Kind.GROUND) { route.pause = "O trecho mudou; aguardando novo trajeto."; return false; }
        if (!ready) return false;
        if (world.protectedAt(floor)) { route.pause = "Trecho protegido por edição de jogador."; return false; }
        if (!world.pave(floor)) { route.pause = "Aguardando liberar o trecho para o caminho."; return false; }
        route.cursor++; route.pause = ""; write(file, routes);
        return true;
    }

    /** Reads a village side file; a missing file gives {@code empty}, an unreadable one throws. */
    static <T> T read(Path file, TypeToken<T> type, T empty) throws IOException {
        if (!Files.exists(file)) return empty;
        try (Reader reader = Files.newBufferedReader(file)) {
            T value = GSON.fromJson(reader, type);
            return value == null ? empty : value;
        } catch (JsonParseException failure) { throw new IOException("Unreadable village file " + file, failure); }
    }

    /** Writes a village side file through a temporary file moved over it, so it is never half written. */
    static void write(Path file, Object value) throws IOException { QuestLedger.write(file, GSON.toJson(value)); }
}
