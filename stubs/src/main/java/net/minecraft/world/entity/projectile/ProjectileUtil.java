// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** An arrow owned by the mob at its eyes (less 0.1), with damage from the power; not yet added to the level. */
    public static AbstractArrow getMobArrow(LivingEntity mob, ItemStack ammo, float power, ItemStack weapon) {
        Arrow arrow = new Arrow(EntityTypes.ARROW, mob.level());
        arrow.setOwner(mob);
        arrow.setPos(mob.getX(), mob.getEyePosition().y - 0.1, mob.getZ());
        arrow.setBaseDamage(power * 2.0);
        return arrow;
    }
}
