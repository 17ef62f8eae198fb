// Stand-in for the host (Minecraft).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Reads blocks and answers collision questions. */
public interface CollisionGetter extends BlockGetter {
    boolean noCollision(Entity entity, AABB box);
    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
}
