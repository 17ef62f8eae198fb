// Stand-in for the host (Minecraft).
package net.minecraft.world.level.material;

/** A kind of fluid. */
public class Fluid {}
