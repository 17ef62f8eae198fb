/*
 * Checks VillageForestry on a small map-backed world: inspect finds a whole oak from one corner
 * leaf, reserve and step cut it canopy first and trunk last, and the finished tree is written to
 * its file so a new instance reads it back as complete.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.peldenor.minecraft.VillageConstruction.Pos;
import com.peldenor.minecraft.VillageForestry.Block;
import com.peldenor.minecraft.VillageForestry.Kind;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageForestryTest {
    /** Blocks by position; anything unset is air. */
    private static final class Woods implements VillageForestry.World {
        final Map<Pos, Block> blocks = new HashMap<>(); final List<Pos> removed = new ArrayList<>();
        public Block read(Pos p) { return blocks.getOrDefault(p, new Block(Kind.AIR, "air")); }
        public boolean protectedAt(Pos p) { return false; }
        public boolean allowed(Pos p) { return true; }
        /**
         * A spot is standable when it and the block above it are air and the block below it is
         * soil.
         */
        public boolean stand(Pos p) { return read(p).kind() == Kind.AIR && read(p.add(0, 1, 0)).kind() == Kind.AIR && read(p.add(0, -1, 0)).kind() == Kind.SOIL; }
        public boolean occupied(Pos p) { return false; }
        /**
         * Records every requested cut, even where the block is already gone, and reports whether
         * something was there.
         */
        public boolean remove(VillageForestry.Cut cut) { removed.add(cut.position()); return blocks.remove(cut.position()) != null; }
    }

    @Test void wholeTreeFromALeafIsCutCanopyFirstTrunkLast(@TempDir Path dir) throws IOException {
        Woods woods = new Woods();
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) woods.blocks.put(new Pos(x, 0, z), new Block(Kind.SOIL, "dirt"));
        for (int y = 1; y <= 4; y++) woods.blocks.put(new Pos(0, y, 0), new Block(Kind.LOG, "oak_log"));
        // putIfAbsent keeps the logs at y 3 and 4, so the canopy is 8 + 8 + 9 = 25 leaves, which
        // with the four logs gives 29 cells.
        for (int y = 3; y <= 5; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            woods.blocks.putIfAbsent(new Pos(x, y, z), new Block(Kind.LEAF, "oak_leaves"));
        var tree = VillageForestry.inspect(new Pos(1, 5, 1), new VillageForestry.Survey(woods));
        assertEquals(List.of(new Pos(0, 1, 0)), tree.roots); assertEquals(4 + 25, tree.cells.size());
        assertTrue(woods.stand(tree.workplace));
        var forestry = new VillageForestry(dir.resolve("v.json.trees.json"));
        forestry.reserve("w/village/1/0,1,0/site/trees", "w", List.of(tree), List.of());
        // Dropping the leaf at 0 5 0 before cutting means the tree is cut with one of its cells
        // already missing.
        woods.blocks.remove(new Pos(0, 5, 0));
        while (!tree.complete()) assertTrue(forestry.step(tree, true, woods));
        // 28 recorded cuts, one fewer than the 29 cells, shows the missing leaf was never
        // requested; the trunk base at y 1 goes last.
        assertEquals(28, woods.removed.size()); assertEquals(new Pos(0, 1, 0), woods.removed.getLast());
        for (int i = 1; i < 24; i++) assertTrue(woods.removed.get(i).y() <= woods.removed.get(i - 1).y());
        assertEquals(List.of(4, 3, 2, 1), woods.removed.subList(24, 28).stream().map(Pos::y).toList());
        assertTrue(woods.blocks.values().stream().allMatch(b -> b.kind() == Kind.SOIL));
        assertNull(forestry.pending("w/village/1", "w"));
        assertTrue(new VillageForestry(dir.resolve("v.json.trees.json")).get("w/village/1/0,1,0/site/trees").complete());
    }
}
