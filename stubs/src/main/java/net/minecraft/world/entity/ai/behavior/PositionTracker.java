// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A position that may move. */
public interface PositionTracker {
    Vec3 currentPosition();
    BlockPos currentBlockPosition();
}
