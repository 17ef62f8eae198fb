// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.control;

/** Where a mob wants to look; facing is not modelled here, so it changes nothing. */
public class LookControl {
    public void setLookAt(double x, double y, double z) {}
}
