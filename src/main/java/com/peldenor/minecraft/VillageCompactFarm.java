/*
 * Builds a 9 by 9 compact farm blueprint to stand in for a native farm, replanted with that farm's
 * most common crop. Compact ids carry a fixed suffix, which compact detects and source strips.
 * layout counts the crop and stem blocks in the native blocks and picks the dominant one. It
 * chooses a rim block from the biome segment of the id, fills a ground layer and a crop layer, and
 * returns them as a Blueprint. The blueprint's fingerprint is derived from the source fingerprint
 * and the sorted cells.
 */
package com.peldenor.minecraft;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class VillageCompactFarm {
    private static final String SUFFIX = "_compact_v1";

    public record Layout(VillageConstruction.Blueprint plan, Map<VillageConstruction.Pos, BlockState> blocks) {
    }

    public static String id(String nativeId) {
        return nativeId + SUFFIX;
    }

    public static boolean compact(String id) {
        return id.endsWith(SUFFIX);
    }

    /**
     * An id with the suffix loses it; any other id is returned unchanged.
     */
    public static String source(String id) {
        return compact(id) ? id.substring(0, id.length() - SUFFIX.length()) : id;
    }

    /**
     * At least one crop or stem block is required; otherwise orElseThrow throws
     * NoSuchElementException.
     */
    public static Layout layout(String id, String sourceFingerprint, Collection<BlockState> nativeBlocks) {
        TreeMap<String, Integer> counts = new TreeMap<>();
        HashMap<String, BlockState> crops = new HashMap<>();
        for (BlockState state : nativeBlocks) {
            if (!(state.getBlock() instanceof CropBlock) && !(state.getBlock() instanceof StemBlock)) {
                continue;
            }
            // Keyed by block, not state, so every growth stage of a crop counts together, and the
            // planted state is reset to the default.
            String key = state.getBlock().toString();
            counts.merge(key, 1, Integer::sum);
            crops.put(key, state.getBlock().defaultBlockState());
        }
        // Ties go to the larger key in natural order: counts {a=5, b=5} pick b.
        String dominant = counts.keySet().stream()
                .max(Comparator.<String>comparingInt(counts::get).thenComparing(Comparator.naturalOrder()))
                .orElseThrow();
        BlockState crop = crops.get(dominant);
        boolean stem = crop.getBlock() instanceof StemBlock;
        // Rim material follows the first matching biome segment in the id, defaulting to oak logs.
        var rim = (id.contains("/desert/") ? Blocks.CUT_SANDSTONE
                : id.contains("/savanna/") ? Blocks.ACACIA_LOG
                : id.contains("/taiga/") ? Blocks.MOSSY_COBBLESTONE
                : id.contains("/snowy/") ? Blocks.STRIPPED_SPRUCE_LOG : Blocks.OAK_LOG).defaultBlockState();
        HashMap<VillageConstruction.Pos, BlockState> blocks = new HashMap<>();
        // Layer y=0 has a rim border, water at the centre (4,4) and a composter replacing the rim
        // at corner (0,0). Crops sit at y=1 above farmland. Ordinary crops fill 48 cells. Stem
        // crops leave x = 2, 4, 6 as dirt, except the water cell, so 28 farmland cells are
        // planted.
        for (int z = 0; z < 9; z++) {
            for (int x = 0; x < 9; x++) {
                boolean border = x == 0 || x == 8 || z == 0 || z == 8;
                // Stem crops leave every other column as dirt for the fruit to grow on.
                boolean fruitSpace = stem && x % 2 == 0;
                BlockState state = border ? rim
                        : x == 4 && z == 4 ? Blocks.WATER.defaultBlockState()
                        : fruitSpace ? Blocks.DIRT.defaultBlockState() : Blocks.FARMLAND.defaultBlockState();
                if (x == 0 && z == 0) {
                    state = Blocks.COMPOSTER.defaultBlockState();
                }
                blocks.put(new VillageConstruction.Pos(x, 0, z), state);
                if (!border && !(x == 4 && z == 4) && !fruitSpace) {
                    blocks.put(new VillageConstruction.Pos(x, 1, z), crop);
                }
            }
        }
        // Sorting by y, z, x makes the cell list and its fingerprint independent of HashMap order.
        List<VillageConstruction.Cell> cells = blocks.entrySet().stream()
                .map(entry -> new VillageConstruction.Cell(entry.getKey().x(), entry.getKey().y(),
                        entry.getKey().z(), entry.getValue().toString()))
                .sorted(Comparator.comparingInt(VillageConstruction.Cell::y)
                        .thenComparingInt(VillageConstruction.Cell::z)
                        .thenComparingInt(VillageConstruction.Cell::x))
                .toList();
        // Blueprint size 9 wide, 2 tall, 9 deep.
        VillageConstruction.Blueprint plan = new VillageConstruction.Blueprint(id,
                VillageConstruction.fingerprint(sourceFingerprint + "/compact-v1/" + cells),
                9, 2, 9, cells);
        return new Layout(plan, Map.copyOf(blocks));
    }
}
