// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Looks at the nearest entity of a class within range. */
public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    private LivingEntity lookAt;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) { this.mob = mob; this.lookAtType = lookAtType; this.lookDistance = lookDistance; setFlags(EnumSet.of(Flag.LOOK)); }

    /**
     * Tries every tick with no chance roll or look timer, unlike Minecraft's goal, which starts
     * now and then.
     */
    @Override public boolean canUse() {
        lookAt = mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance, 3, lookDistance), e -> e != mob && mob.distanceToSqr(e) <= lookDistance * lookDistance)
            .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return lookAt != null;
    }
    @Override public void tick() { mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyePosition().y, lookAt.getZ()); }
}
