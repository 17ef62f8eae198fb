// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** An arrow: who may pick it up, and its base damage. */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.ALLOWED;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { baseDamage = damage; }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
