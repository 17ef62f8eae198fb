// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Walks to the target, the path renewed every 10 ticks, and hits it once a second when within reach. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextPathRecalculation, ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob; this.speedModifier = speedModifier; this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Any live target will do here; Minecraft's goal also needs a path and skips creative or
     * spectator players.
     */
    @Override public boolean canUse() { LivingEntity target = mob.getTarget(); return target != null && target.isAlive(); }
    @Override public boolean canContinueToUse() { return canUse() && (followingTargetEvenIfNotSeen || !mob.getNavigation().isDone()); }
    @Override public void start() { mob.getNavigation().moveTo(mob.getTarget().getX(), mob.getTarget().getY(), mob.getTarget().getZ(), speedModifier); ticksUntilNextPathRecalculation = 10; }
    @Override public void stop() { mob.getNavigation().stop(); }

    /** Reach: twice the mob's width, squared, plus the target's width. */
    @Override public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target.getX(), target.getEyePosition().y, target.getZ());
        // A fixed renewal here; Minecraft's goal spaces renewals by distance and path failures.
        if (--ticksUntilNextPathRecalculation <= 0) { ticksUntilNextPathRecalculation = 10; mob.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), speedModifier); }
        double width = mob.getType().getWidth() * 2;
        if (--ticksUntilNextAttack <= 0 && mob.distanceToSqr(target) <= width * width + target.getType().getWidth() && mob.level() instanceof ServerLevel level) {
            ticksUntilNextAttack = 20;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(level, target);
        }
    }
}
