// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.monster.zombie;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Hunts the nearest player or villager within 16 blocks (looked for every 10 ticks, kept within 32) and hits it. */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }

    /**
     * Only these two goals here, unlike Minecraft's zombie, which also wanders, breaks doors and
     * targets iron golems and turtles.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        targetSelector.addGoal(2, new Goal() {
            private LivingEntity found;
            { setFlags(EnumSet.of(Flag.TARGET)); }
            @Override public boolean canUse() {
                if (tickCount % 10 != 0) return false;
                found = level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(16), e -> (e instanceof Player || e instanceof AbstractVillager) && canAttack(e))
                    .stream().min(Comparator.comparingDouble(Zombie.this::distanceToSqr)).orElse(null);
                return found != null;
            }
            @Override public boolean canContinueToUse() { return getTarget() != null && canAttack(getTarget()) && distanceToSqr(getTarget()) <= 32 * 32; }
            @Override public void start() { setTarget(found); }
            @Override public void stop() { setTarget(null); }
        });
    }
}
