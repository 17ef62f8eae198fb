// Stand-in for the host (Minecraft).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/** The six axis directions; north is -z, east is +x. */
public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x, y, z;

    Direction(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getStepX() { return x; }
    public int getStepY() { return y; }
    public int getStepZ() { return z; }
    public Axis getAxis() { return x != 0 ? Axis.X : y != 0 ? Axis.Y : Axis.Z; }
    public Direction getOpposite() { return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; }; }
    /** Turns a horizontal direction a quarter clockwise seen from above. */
    public Direction getClockWise() { return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); }; }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    public enum Axis { X, Y, Z }

    /** The horizontal directions. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        private final List<Direction> faces = List.of(NORTH, EAST, SOUTH, WEST);

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
