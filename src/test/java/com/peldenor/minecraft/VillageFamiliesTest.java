/*
 * Checks that VillageFamilies pairs the adults seen in one house, allows one child claim per pair
 * for a given night number, and stores that claim in its file, so a fresh instance refuses it too
 * until the number changes.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageFamiliesTest {
    @Test void coupleClaimsOneChildPerNightAcrossRestarts(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("v.json.families.json"); List<String> adults = List.of("c", "a", "b");
        var families = new VillageFamilies(file);
        var pair = families.observe("w", "house", 7, adults).iterator().next();
        // The adults arrive as c, a, b but the pair comes out as a then b, so the pair's order
        // does not depend on the input order.
        assertEquals(List.of("a", "b"), List.of(pair.first(), pair.second()));
        assertNotNull(families.claim(pair)); assertNull(families.claim(pair));
        assertFalse(families.observe("w", "house", 7, adults).iterator().hasNext());
        var reloaded = new VillageFamilies(file);
        assertFalse(reloaded.observe("w", "house", 7, adults).iterator().hasNext()); assertNull(reloaded.claim(pair));
        assertNotNull(reloaded.claim(reloaded.observe("w", "house", 8, adults).iterator().next()));
    }
}
