/*
 * Checks VillageCompactFarm.layout, which turns a village template path and sampled crop states
 * into a 9×2×9 farm. Around a rim chosen by biome it puts a composter at one corner, water at the
 * centre, farmland in between, and the commonest crop on top. Stems plant alternate columns only,
 * and an unknown template path throws.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.peldenor.minecraft.VillageConstruction.Pos;
import java.util.List;
import java.util.NoSuchElementException;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class VillageCompactFarmTest {
    /**
     * Crops sit on layer y = 1, so this counts the planted cells.
     */
    static long planted(VillageCompactFarm.Layout layout) { return layout.blocks().keySet().stream().filter(p -> p.y() == 1).count(); }

    @Test void aNineByNinePlotOfTheCommonestCropWithRimComposterAndWater() {
        var wheat = Blocks.WHEAT.defaultBlockState();
        var carrots = Blocks.CARROTS.defaultBlockState();
        // Carrots appear twice and wheat once. Dirt is not counted as a crop, so carrots win.
        var desert = VillageCompactFarm.layout("minecraft:village/desert/farm_compact_v1", "f", List.of(wheat, carrots, carrots, Blocks.DIRT.defaultBlockState()));
        assertEquals(Blocks.COMPOSTER.defaultBlockState(), desert.blocks().get(new Pos(0, 0, 0)));
        assertEquals(Blocks.CUT_SANDSTONE.defaultBlockState(), desert.blocks().get(new Pos(8, 0, 3)));
        assertEquals(Blocks.WATER.defaultBlockState(), desert.blocks().get(new Pos(4, 0, 4)));
        assertEquals(Blocks.FARMLAND.defaultBlockState(), desert.blocks().get(new Pos(2, 0, 1)));
        assertEquals(carrots, desert.blocks().get(new Pos(1, 1, 7)));
        // The 7×7 inside the rim is 49 cells, and minus the central water that leaves 48 crops.
        assertEquals(48, planted(desert));
        // The 129 cells are 81 ground blocks plus the 48 crops.
        assertEquals(List.of(9, 2, 9, 129), List.of(desert.plan().width(), desert.plan().height(), desert.plan().depth(), desert.plan().cells().size()));
        // A tie goes to the name sorting last; oak logs rim a plains farm.
        var plains = VillageCompactFarm.layout("minecraft:village/plains/farm", "f", List.of(carrots, wheat));
        // Carrots and wheat are tied at one each. "minecraft:wheat" sorts after
        // "minecraft:carrots", so wheat is planted.
        assertEquals(wheat, plains.blocks().get(new Pos(3, 1, 3)));
        assertEquals(Blocks.OAK_LOG.defaultBlockState(), plains.blocks().get(new Pos(0, 0, 5)));
        // Stems leave the even columns as dirt for their fruit.
        var stems = VillageCompactFarm.layout("minecraft:village/plains/farm", "f", List.of(Blocks.PUMPKIN_STEM.defaultBlockState()));
        // Only inner columns 1, 3, 5 and 7 are planted, 4 × 7 = 28; the water column 4 is even
        // anyway.
        assertEquals(28, planted(stems));
        assertEquals(Blocks.DIRT.defaultBlockState(), stems.blocks().get(new Pos(2, 0, 1)));
        // Path "x" matches no known village template, and layout throws NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> VillageCompactFarm.layout("x", "f", List.of(Blocks.DIRT.defaultBlockState())));
    }
}
