/*
 * Frees recorded player edits in a dimension once their block is loaded, within build height, free
 * of fluid and block entities, and is again air, dirt or grass block. refresh does this in bulk
 * for the whole dimension. protectedAt does it for a single protected position while the
 * construction allows mutation, and then reports that position as not protected.
 */
package com.peldenor.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Releases recorded player edits whose blocks are loaded and again plain air, dirt or grass. */
public final class VillageTerrainEdits {
    private VillageTerrainEdits() {}

    private static boolean reusable(ServerLevel world, VillageConstruction.Pos p) {
        BlockPos at = new BlockPos(p.x(), p.y(), p.z());
        // Unloaded positions count as not reusable, so their edits stay recorded until a later
        // check finds them loaded.
        if (p.y() < world.getMinY() || p.y() >= world.getMaxY() || !world.hasChunkAt(at)
                || !world.getFluidState(at).isEmpty() || world.getBlockEntity(at) != null) return false;
        BlockState state = world.getBlockState(at);
        return state.isAir() || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK);
    }

    public static void refresh(ServerLevel world, VillageConstruction construction) throws IOException {
        String dimension = world.dimension().identifier().toString();
        construction.releasePlayerEdits(dimension, construction.playerEdits(dimension).stream()
                .filter(p -> reusable(world, p)).toList());
    }

    /** Releases a reusable edit on the spot instead of reporting its position as protected. */
    public static boolean protectedAt(ServerLevel world, VillageConstruction construction, VillageConstruction.Pos p) {
        // Without a construction, no position is protected.
        if (construction == null) return false;
        String dimension = world.dimension().identifier().toString();
        if (!construction.protectedAt(dimension, p)) return false;
        if (construction.canMutate() && reusable(world, p)) {
            try { construction.releasePlayerEdits(dimension, List.of(p)); }
            catch (IOException failure) { throw new UncheckedIOException(failure); }
            return false;
        }
        return true;
    }
}
