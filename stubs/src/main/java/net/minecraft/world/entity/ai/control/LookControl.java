// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Where a mob wants to look. */
public class LookControl {
    protected final Mob mob;
    private double wantedX, wantedY, wantedZ;
    private boolean lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(double x, double y, double z) { wantedX = x; wantedY = y; wantedZ = z; lookAtCooldown = true; }
    public boolean isLookingAtTarget() { return lookAtCooldown; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }
}
