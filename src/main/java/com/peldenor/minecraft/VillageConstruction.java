package com.peldenor.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
    }
}
