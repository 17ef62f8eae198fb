package com.peldenor.minecraft;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Couples who sleep in the same house, and the one child each couple may have per night. Saved
 * in {@code <save>.families.json}, so a restart during the night allows no second child.
 */
public final class VillageFamilies {
    /** Two adults' UUIDs, the lower first, on one night; the first parent's village takes the child. */
    public record Pair(String first, String second, long night) {}

    /** The last night a couple had a child, and that child. */
    private record Claim(long night, String child) {}

    private final Path file;
    /** Keyed by the couple's UUIDs, lower first. */
    private final Map<String, Claim> claims;

    public VillageFamilies(Path file) throws IOException {
        this.file = file;
        claims = VillagePaths.read(file, new TypeToken<LinkedHashMap<String, Claim>>() {}, new LinkedHashMap<>());
    }

    /**
     * Pairs the adults asleep in one house in UUID order, first with second, third with fourth,
     * and returns the couples that have had no child this night.
     */
    public Iterable<Pair> observe(String world, String house, long night, List<String> adults) {
        List<String> sorted = adults.stream().sorted().toList(); List<Pair> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < sorted.size(); i += 2) {
            Pair pair = new Pair(sorted.get(i), sorted.get(i + 1), night); Claim claim = claims.get(key(pair));
            if (claim == null || claim.night() != night) pairs.add(pair);
        }
        return pairs;
    }

    /** The UUID for the couple's child this night, saved before it is returned; null once the night's child is claimed. */
    public UUID claim(Pair pair) throws IOException {
        Claim old = claims.get(key(pair));
        if (old != null && old.night() == pair.night()) return null;
        UUID child = UUID.randomUUID();
        claims.put(key(pair), new Claim(pair.night(), child.toString())); VillagePaths.write(file, claims);
        return child;
    }

    private static String key(Pair pair) { return pair.first() + "/" + pair.second(); }
}
