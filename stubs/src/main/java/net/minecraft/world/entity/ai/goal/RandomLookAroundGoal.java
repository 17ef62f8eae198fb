// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

/** Now and then looks in a random direction. */
public class RandomLookAroundGoal extends Goal {
    private final Mob mob;

    public RandomLookAroundGoal(Mob mob) { this.mob = mob; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

    @Override public boolean canUse() { return mob.getRandom().nextFloat() < 0.02F; }
    @Override public void start() {
        double angle = Math.PI * 2 * mob.getRandom().nextDouble();
        mob.getLookControl().setLookAt(mob.getX() + Math.cos(angle), mob.getEyePosition().y, mob.getZ() + Math.sin(angle));
    }
}
