// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

/** A mob that shoots. */
public interface RangedAttackMob {
    void performRangedAttack(LivingEntity target, float power);
}
