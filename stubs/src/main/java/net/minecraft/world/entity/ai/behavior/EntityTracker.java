// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Follows an entity's feet or eyes. */
public class EntityTracker implements PositionTracker {
    private final Entity entity;
    private final boolean trackEyeHeight;

    public EntityTracker(Entity entity, boolean trackEyeHeight) { this.entity = entity; this.trackEyeHeight = trackEyeHeight; }

    @Override public Vec3 currentPosition() { return trackEyeHeight ? entity.getEyePosition() : entity.position(); }
    @Override public BlockPos currentBlockPosition() { return entity.blockPosition(); }
}
