// Stand-in for the host (Minecraft).
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** Nodes from the start to the end, toward a target. */
public final class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) { this.nodes = nodes; this.target = target; this.reached = reached; }

    /** Whether the end is close enough to the target. */
    public boolean canReach() { return reached; }
    public BlockPos getTarget() { return target; }
    public int getNodeCount() { return nodes.size(); }
    public BlockPos getNodePos(int index) { return nodes.get(index); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
}
