// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.projectile.arrow;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An arrow: who may pick it up, and its base damage. */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.ALLOWED;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    public void setBaseDamage(double damage) { baseDamage = damage; }

    /**
     * On the server: the first living entity other than the owner whose box (grown by 0.3) the next step crosses takes
     * the speed times the base damage (rounded up), caused by the owner, and the arrow is gone; so it is in a block with
     * collision, in an unloaded chunk or after 1200 ticks. Otherwise it moves on, slowed by 1% and pulled down 0.05.
     */
    @Override public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 from = position(), velocity = getDeltaMovement(), to = from.add(velocity.x, velocity.y, velocity.z);
        LivingEntity hit = (LivingEntity) level.getEntities(this, new AABB(from, to).inflate(1), e -> e instanceof LivingEntity && e.isAlive() && e != getOwner()).stream()
            .filter(e -> e.getBoundingBox().inflate(0.3).clip(from, to).isPresent()).min(Comparator.comparingDouble(e -> e.getBoundingBox().inflate(0.3).clip(from, to).get().distanceToSqr(from))).orElse(null);
        if (hit != null) { hit.hurtServer(level, new DamageSource(this, getOwner()), (float) Math.ceil(velocity.length() * baseDamage)); discard(); return; }
        BlockPos next = BlockPos.containing(to.x, to.y, to.z);
        if (tickCount > 1200 || !level.hasChunkAt(next) || level.getBlockState(next).blocksMotion()) { discard(); return; }
        setPos(to.x, to.y, to.z);
        setDeltaMovement(velocity.scale(0.99).add(0, -0.05, 0));
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
