package com.peldenor.minecraft;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Natural ground kinds: earth (dirt-like soil) and granular ground (sand, red sand, gravel), which together are soil. */
public final class VillageGround {
    private VillageGround() {}

    /** Loose ground that falls when nothing holds it up. */
    public static boolean granular(BlockState s) { return s.is(Blocks.SAND) || s.is(Blocks.RED_SAND) || s.is(Blocks.GRAVEL); }

    public static boolean earth(BlockState s) { return s.is(Blocks.DIRT) || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.COARSE_DIRT)
            || s.is(Blocks.ROOTED_DIRT) || s.is(Blocks.PODZOL) || s.is(Blocks.MYCELIUM); }

    public static boolean soil(BlockState s) { return earth(s) || granular(s); }

    /** False only for granular ground over a cell that stops no movement, since it would fall; reads the same column, so no chunk loads. */
    public static boolean stable(ServerLevel world, BlockPos pos) {
        return !granular(world.getBlockState(pos)) || world.getBlockState(pos.below()).blocksMotion();
    }
}
