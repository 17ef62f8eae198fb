// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

/** Swims up while in water. */
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; setFlags(EnumSet.of(Flag.JUMP)); }

    @Override public boolean canUse() { return !mob.level().getFluidState(mob.blockPosition()).isEmpty(); }
}
