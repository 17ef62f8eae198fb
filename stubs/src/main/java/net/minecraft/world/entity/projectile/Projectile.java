// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something shot by an owner, flying with a velocity. */
public abstract class Projectile extends Entity {
    private Entity owner;
    private Vec3 deltaMovement = Vec3.ZERO;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 deltaMovement) { this.deltaMovement = deltaMovement; }

    /** Sets the velocity along the direction at the speed, spread by the inaccuracy. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).scale(1 / new Vec3(x, y, z).length());
        deltaMovement = direction.add(getRandom().nextGaussian() * 0.0075 * inaccuracy, getRandom().nextGaussian() * 0.0075 * inaccuracy, getRandom().nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
    }

    /** Shoots the projectile and adds it to the level. */
    public static <P extends Projectile> P spawnProjectileUsingShoot(P projectile, ServerLevel level, ItemStack item, double x, double y, double z, float velocity, float inaccuracy) {
        projectile.shoot(x, y, z, velocity, inaccuracy);
        level.addFreshEntity(projectile);
        return projectile;
    }
}
