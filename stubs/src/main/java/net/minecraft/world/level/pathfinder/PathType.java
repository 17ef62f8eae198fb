// Stand-in for the host (Minecraft).
package net.minecraft.world.level.pathfinder;

/** How a mob sees a block when finding a path. */
public enum PathType { BLOCKED, OPEN, WALKABLE, WATER, LEAVES, FENCE, DOOR_WOOD_CLOSED, DOOR_OPEN }
