// Stand-in for the host (Minecraft).
package net.minecraft.world.level.material;

/** A kind of fluid. */
public class Fluid {
    public FluidState defaultFluidState() { return new FluidState(this, this == Fluids.EMPTY ? 0 : 8); }
}
