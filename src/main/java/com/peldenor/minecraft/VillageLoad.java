package com.peldenor.minecraft;

/**
 * Watches the server's tick cost against its tick budget and steps village work down as it
 * nears the budget: fewer polls and routines, then a full pause. A level is left for a lighter
 * one only once the cost is a margin below its threshold, so work does not flap on the edge.
 * Reads no clock; the caller passes the time.
 */
public final class VillageLoad {
    /**
     * What village work may do now. {@code workPollMillis} 0 polls every tick; stage 0 is the
     * tightest level that still works; {@code visualPercent} is the share of villagers that run
     * routines; the last three are routine decision, station catalog and gesture intervals.
     */
    public record Settings(boolean paused, long workPollMillis, int stage, int visualPercent,
                           long decisionMillis, long catalogMillis, long gestureMillis) {
        /** Each villager falls in a fixed one of 100 buckets, so the same villagers keep working while the share holds. */
        public boolean allows(String villagerUuid) { return Math.floorMod(villagerUuid.hashCode(), 100) < visualPercent; }
    }

    public static final Settings FULL = new Settings(false, 0L, 2, 100, 3000L, 30000L, 2000L);
    /** From the heaviest load to none: paused, stage 0, stage 1, full. */
    private static final Settings[] LEVELS = {new Settings(true, 1000L, 0, 0, 10000L, 120000L, 4000L),
            new Settings(false, 1000L, 0, 20, 10000L, 120000L, 4000L),
            new Settings(false, 250L, 1, 50, 6000L, 60000L, 3000L), FULL};
    /** Cost ratios (tick time over budget) below which work is lighter than paused, than stage 0 and than stage 1. */
    private static final double[] LIMITS = {1.0, 0.8, 0.6};
    /** How far below a threshold the cost must fall before a lighter level returns. */
    private static final double MARGIN = 0.1;
    private static final long SAMPLE_MILLIS = 1000L;

    private int level = LEVELS.length - 1;
    private long nextSample = Long.MIN_VALUE;

    public boolean due(long nowMillis) { return nowMillis >= nextSample; }

    /** Takes the average tick time against the target tick time; a heavier level applies at once, a lighter one after the margin. */
    public void sample(double avgTickNanos, long targetTickNanos, long nowMillis) {
        nextSample = nowMillis + SAMPLE_MILLIS;
        double ratio = avgTickNanos / targetTickNanos;
        int heavier = level(ratio), lighter = level(ratio + MARGIN);
        if (heavier < level) level = heavier; else if (lighter > level) level = lighter;
    }

    public Settings settings() { return LEVELS[level]; }

    private static int level(double ratio) {
        int level = 0;
        while (level < LIMITS.length && ratio < LIMITS[level]) level++;
        return level;
    }
}
