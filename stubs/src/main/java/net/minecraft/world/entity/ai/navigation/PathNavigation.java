// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.phys.Vec3;

/**
 * Plans and follows a mob's path. A path runs over cells with two passable blocks (by the types a
 * {@link PathfindingContext} made for the search gives) over a floor with collision, a step being one
 * block sideways and at most one up or down; the search visits at most {@value #MAX_VISITED} cells.
 */
public class PathNavigation {
    private static final Set<PathType> PASSABLE = EnumSet.of(PathType.OPEN, PathType.WALKABLE, PathType.WATER, PathType.DOOR_OPEN);
    private static final int MAX_VISITED = 4096;
    /** Blocks moved in a tick at speed 1. */
    private static final double STEP = 0.25;
    protected final Mob mob;
    protected final Level level;
    private Path path;
    private double speedModifier;
    private boolean canOpenDoors;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public Path createPath(BlockPos target, int accuracy) { return createPath(target, accuracy, Integer.MAX_VALUE); }

    /**
     * The path to the cell nearest the target, every cell within {@code followRange} blocks of the
     * mob; it reaches the target when it ends within {@code accuracy} of it. Null when the target's
     * chunk is not loaded or the mob can make no step toward it.
     */
    public Path createPath(BlockPos target, int accuracy, int followRange) {
        if (!level.hasChunkAt(target)) return null;
        PathfindingContext context = new PathfindingContext(level, mob);
        BlockPos start = mob.blockPosition(), end = target.immutable(), best = start;
        Map<BlockPos, BlockPos> previous = new HashMap<>(Map.of(start, start));
        Map<BlockPos, Integer> steps = new HashMap<>(Map.of(start, 0));
        PriorityQueue<BlockPos> open = new PriorityQueue<>(Comparator.comparingDouble(p -> steps.get(p) + Math.sqrt(p.distSqr(end))));
        open.add(start);
        while (!open.isEmpty() && best.distSqr(end) > (double) accuracy * accuracy && previous.size() < MAX_VISITED) {
            BlockPos at = open.poll();
            if (at.distSqr(end) < best.distSqr(end)) best = at;
            for (int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos next = at.offset(side[0], dy, side[1]);
                    if (previous.containsKey(next) || start.distSqr(next) > (double) followRange * followRange || !walkable(context, next)) continue;
                    previous.put(next, at);
                    steps.put(next, steps.get(at) + 1);
                    open.add(next);
                }
        }
        boolean reached = best.distSqr(end) <= (double) accuracy * accuracy;
        if (best.equals(start) && !reached) return null;
        List<BlockPos> nodes = new ArrayList<>();
        for (BlockPos p = best; !p.equals(start); p = previous.get(p)) nodes.add(p);
        nodes.add(start);
        return new Path(nodes.reversed(), end, reached);
    }

    /** Feet and head passable (a closed door too for a mob that opens doors), and something to stand on. */
    private boolean walkable(PathfindingContext context, BlockPos p) {
        return passable(context.getPathTypeFromState(p.getX(), p.getY(), p.getZ())) && passable(context.getPathTypeFromState(p.getX(), p.getY() + 1, p.getZ()))
            && level.getBlockState(p.below()).blocksMotion();
    }

    private boolean passable(PathType type) { return PASSABLE.contains(type) || canOpenDoors && type == PathType.DOOR_WOOD_CLOSED; }
    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }

    /** Keeps the current path while it still leads to the same block. */
    public boolean moveTo(double x, double y, double z, double speed) {
        BlockPos target = BlockPos.containing(x, y, z);
        return moveTo(!isDone() && path.getTarget().equals(target) ? path : createPath(target, 1), speed);
    }
    public boolean moveTo(Path path, double speed) { this.path = path; speedModifier = speed; return path != null; }
    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public void stop() { path = null; }

    /**
     * Moves the mob toward the next node not yet passed; a node is passed once the feet are within half
     * a block of its bottom centre (the last node: a tenth of a block); a mob that opens doors opens a closed door
     * there; a mob that cannot move at all gives up the path.
     */
    public void tick() {
        if (isDone()) return;
        BlockPos node = path.getNodePos(path.getNextNodeIndex());
        for (BlockPos p : canOpenDoors ? List.of(node, node.above()) : List.<BlockPos>of())
            if (level.getBlockState(p).getBlock() instanceof DoorBlock && !level.getBlockState(p).getValue(DoorBlock.OPEN)) level.setBlock(p, level.getBlockState(p).setValue(DoorBlock.OPEN, true), 3);
        Vec3 from = mob.position(), to = Vec3.atBottomCenterOf(node).subtract(from);
        double across = Math.sqrt(to.x * to.x + to.z * to.z), step = STEP * speedModifier, f = across > step ? step / across : 1;
        if (across < (path.getNextNodeIndex() + 1 < path.getNodeCount() ? 0.5 : 0.1) && Math.abs(to.y) < 0.5) { path.advance(); tick(); return; }
        mob.move(MoverType.SELF, new Vec3(to.x * f, Mth.clamp(to.y, -0.5, 0.5), to.z * f));
        if (mob.position().distanceToSqr(from) == 0) stop();
    }
}
