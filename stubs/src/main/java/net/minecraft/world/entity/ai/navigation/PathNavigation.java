// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Keeps the path a mob follows. Paths here run straight from the mob toward the target, at most
 * the follow range long; there is none into an unloaded chunk. Walking them is the movement
 * engine's part.
 */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Path path;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public Path createPath(BlockPos target, int accuracy) { return createPath(target, accuracy, Integer.MAX_VALUE); }
    /** The path ends within {@code followRange} blocks of the mob; it reaches the target when it ends within {@code accuracy} of it. */
    public Path createPath(BlockPos target, int accuracy, int followRange) {
        if (!level.hasChunkAt(target)) return null;
        BlockPos start = mob.blockPosition(), end = target.immutable();
        double distance = Math.sqrt(start.distSqr(end));
        if (distance > followRange) {
            double f = followRange / distance;
            end = BlockPos.containing(start.getX() + (end.getX() - start.getX()) * f, start.getY() + (end.getY() - start.getY()) * f, start.getZ() + (end.getZ() - start.getZ()) * f);
        }
        return new Path(List.of(start, end), target.immutable(), end.distSqr(target) <= (double) accuracy * accuracy);
    }
    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed); }
    public boolean moveTo(Path path, double speed) { this.path = path; speedModifier = speed; return path != null; }
    public Path getPath() { return path; }
    public double getSpeedModifier() { return speedModifier; }
    public boolean isDone() { return path == null || path.isDone(); }
    public void stop() { path = null; }
}
