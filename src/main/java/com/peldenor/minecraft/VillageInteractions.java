package com.peldenor.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Right-click uses queued during a tick and resolved after it: only positions whose block really
 * changed count as player edits. Server thread only.
 */
public final class VillageInteractions {
    /** The state before the use, and whether every hand that used the position was empty. */
    private record Capture(BlockState before, boolean emptyHand) {}

    private Map<ServerLevel, Map<BlockPos, Capture>> queued = new HashMap<>();

    /** Both hands fire for one click, so the first snapshot of a position in a tick is kept. */
    public void capture(ServerLevel world, List<BlockPos> positions, ItemStack heldItem) {
        Map<BlockPos, Capture> level = queued.computeIfAbsent(world, key -> new LinkedHashMap<>());
        for (BlockPos p : positions) level.merge(p.immutable(), new Capture(world.getBlockState(p), heldItem.isEmpty()),
                (first, later) -> new Capture(first.before, first.emptyHand && later.emptyHand));
    }

    /**
     * Empties the queue and reports, per level, the loaded positions whose state now differs. An
     * empty hand only toggles doors, gates, levers and beds in use, so a change in OPEN, POWERED or
     * OCCUPIED alone is no edit then, as village work also ignores those properties.
     */
    public void drain(BiConsumer<ServerLevel, Collection<BlockPos>> sink) {
        Map<ServerLevel, Map<BlockPos, Capture>> drained = queued; queued = new HashMap<>();
        drained.forEach((world, captures) -> {
            List<BlockPos> changed = new ArrayList<>();
            captures.forEach((p, capture) -> {
                if (!world.hasChunkAt(p)) return;
                BlockState before = capture.before, now = world.getBlockState(p);
                if (capture.emptyHand && before.getBlock() == now.getBlock())
                    for (var property : List.of(BlockStateProperties.OPEN, BlockStateProperties.POWERED, BlockStateProperties.OCCUPIED))
                        if (before.hasProperty(property)) before = before.setValue(property, now.getValue(property));
                if (before != now) changed.add(p);
            });
            if (!changed.isEmpty()) sink.accept(world, changed);
        });
    }

    /** Discards the queue without reporting, so no edit reaches a closed controller. */
    public void clear() { queued.clear(); }
}
