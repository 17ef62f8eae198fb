// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Where a mob wants to look; each tick it turns toward the point set since the last one. */
public class LookControl {
    protected final Mob mob;
    private double wantedX, wantedY, wantedZ;
    private boolean lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(double x, double y, double z) { wantedX = x; wantedY = y; wantedZ = z; lookAtCooldown = true; }

    /** Turns the body and head (yaw 0 faces south, pitch up is negative) toward the wanted point. */
    public void tick() {
        if (!lookAtCooldown) return;
        lookAtCooldown = false;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyePosition().y, dz = wantedZ - mob.getZ();
        mob.snapTo(mob.getX(), mob.getY(), mob.getZ(), (float) Math.toDegrees(Math.atan2(dz, dx)) - 90F, (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
