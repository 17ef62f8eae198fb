/*
 * Hands workers work stations for fixed visits of DURATION, with one worker per station id across
 * all recorded visits, and paces actions within a visit through pulse. choose keeps a worker's
 * live visit while it remains valid. Otherwise it picks among free stations, preferring the
 * requested kind when more than two adults are given, or else a kind different from the worker's
 * last. All state is per instance and is reset when time runs backwards.
 */
package com.peldenor.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Assigns each worker a free work station for a timed visit. */
public final class VillageRoutine {
    public enum Kind { FARM, SMITH, WEAVE, ANIMALS, PRODUCTION }
    public record Station(String id, Kind kind, VillageConstruction.Pos target, VillageConstruction.Pos standing) {}
    public record Visit(String village, Station station, long until) {}

    private static final long DURATION = 20_000L, PULSE = 2_000L;

    private final Map<String, Visit> visits = new HashMap<>();
    private final Map<String, Kind> last = new HashMap<>();
    private final Map<String, Long> pulses = new HashMap<>();
    private long time = Long.MIN_VALUE, nextPurge = Long.MIN_VALUE;

    public Visit choose(String worker, String village, Kind preferred, int adults, List<Station> stations, long now) {
        // A now earlier than the previous call drops all visits, pulses and kind history.
        if (now < time) clear(); time = now;
        // Expired visits of every worker are purged at most once per 1000 units of now, which
        // frees their stations for others.
        if (now >= nextPurge) { visits.entrySet().removeIf(e -> e.getValue().until <= now); nextPurge = now + 1_000L; }
        Visit current = visits.get(worker);
        if (current != null && current.until <= now) { release(worker); current = null; }
        // Station equality is record equality, so a listed station whose fields changed counts as
        // gone and forces a new pick.
        if (current != null && current.village.equals(village) && stations.contains(current.station)) return current;
        release(worker);
        var occupied = new HashSet<String>();
        for (Visit visit : visits.values()) occupied.add(visit.station.id);
        List<Station> free = stations.stream().filter(station -> !occupied.contains(station.id)).toList();
        if (free.isEmpty()) return null;
        List<Station> candidates = free;
        if (adults > 2 && preferred != null) {
            List<Station> specialist = free.stream().filter(station -> station.kind == preferred).toList();
            if (!specialist.isEmpty()) candidates = specialist;
        } else if (last.containsKey(worker)) {
            List<Station> others = free.stream().filter(station -> station.kind != last.get(worker)).toList();
            if (!others.isEmpty()) candidates = others;
        }
        // The pick stays fixed for a worker within each DURATION window of now. floorMod keeps the
        // index non-negative when the hash is negative.
        int index = Math.floorMod(Objects.hash(worker, now / DURATION), candidates.size());
        Station station = candidates.get(index);
        Visit visit = new Visit(village, station, now + DURATION);
        visits.put(worker, visit);
        last.put(worker, station.kind);
        return visit;
    }

    public boolean pulse(String worker, long now) { return pulse(worker, now, PULSE); }
    public boolean pulse(String worker, long now, long interval) {
        // Returns true at most once per interval while the worker has a visit entry. The first
        // call after a visit is chosen returns true, since release clears the pulse time.
        if (!visits.containsKey(worker) || now < pulses.getOrDefault(worker, Long.MIN_VALUE)) return false;
        pulses.put(worker, now + interval);
        return true;
    }
    public Visit release(String worker) { pulses.remove(worker); return visits.remove(worker); }
    public Visit visit(String worker) { return visits.get(worker); }
    public Map<String, Visit> visits() { return Map.copyOf(visits); }
    public void clear() { visits.clear(); pulses.clear(); last.clear(); time = nextPurge = Long.MIN_VALUE; }
}
