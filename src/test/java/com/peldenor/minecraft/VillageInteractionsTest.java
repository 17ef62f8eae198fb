/*
 * Checks VillageInteractions: capture snapshots the given positions, drain reports only those
 * whose block state has since changed, and clear drops pending snapshots without reporting them.
 */
package com.peldenor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageInteractionsTest {
    @Test void onlyChangedPositionsAreDrained(@TempDir Path dir) {
        ServerLevel level = new MinecraftServer(dir).overworld(); VillageInteractions edits = new VillageInteractions(); List<BlockPos> drained = new ArrayList<>();
        BlockPos barrel = new BlockPos(0, 64, 0), stone = new BlockPos(1, 64, 0), side = stone.above();
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), 3); level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        // An empty hand opening a barrel is no edit; a torch placed beside is; the stone is unchanged.
        edits.capture(level, List.of(barrel), ItemStack.EMPTY); edits.capture(level, List.of(stone, side), ItemStack.EMPTY);
        // Opening the barrel changes its state, yet with an empty hand this change is not
        // reported.
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.OPEN, true), 3);
        level.setBlock(side, Blocks.TORCH.defaultBlockState(), 3);
        // drain hands each world with its changed positions to the callback; here they are
        // collected into one list.
        edits.drain((world, positions) -> drained.addAll(positions));
        assertEquals(List.of(side), drained);
        // With an item in hand the toggle counts; a tick's first snapshot wins. clear reports nothing.
        edits.capture(level, List.of(barrel), new ItemStack(Items.STICK));
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), 3);
        // This second capture sees the closed barrel, but the first snapshot of the open one is
        // kept, so the close counts as a change; the stone has not changed.
        edits.capture(level, List.of(barrel, stone), ItemStack.EMPTY);
        drained.clear(); edits.drain((world, positions) -> drained.addAll(positions));
        assertEquals(List.of(barrel), drained);
        edits.capture(level, List.of(stone), ItemStack.EMPTY); level.setBlock(stone, Blocks.AIR.defaultBlockState(), 3);
        // After clear the failing callback must never run, even though the stone has since become
        // air.
        edits.clear(); edits.drain((world, positions) -> fail());
    }
}
