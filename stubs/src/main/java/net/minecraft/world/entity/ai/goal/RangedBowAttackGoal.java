// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Items;

/** With a bow in hand, shoots a seen target within range at full power every interval ticks. */
public class RangedBowAttackGoal<T extends Mob & RangedAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private final int attackIntervalMin;
    private final float attackRadiusSqr;
    private int attackTime = -1;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob; this.speedModifier = speedModifier; this.attackIntervalMin = attackIntervalMin; attackRadiusSqr = attackRadius * attackRadius; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Main hand only here; Minecraft's goal accepts a bow in either hand.
     */
    @Override public boolean canUse() { LivingEntity target = mob.getTarget(); return target != null && target.isAlive() && mob.getMainHandItem().is(Items.BOW); }
    @Override public void stop() { attackTime = -1; mob.getNavigation().stop(); }
    @Override public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        boolean close = mob.distanceToSqr(target) <= attackRadiusSqr && mob.hasLineOfSight(target);
        if (!close) mob.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), speedModifier); else mob.getNavigation().stop();
        mob.getLookControl().setLookAt(target.getX(), target.getEyePosition().y, target.getZ());
        // Fires at full power without drawing; Minecraft's goal draws the bow and scales power by
        // draw time.
        if (close && --attackTime <= 0) { mob.performRangedAttack(target, 1.0F); attackTime = attackIntervalMin; }
    }
}
