// Stand-in for the host (Minecraft).
package net.minecraft.world.level.material;

/** A fluid and its amount (8 is a source). */
public record FluidState(Fluid getType, int getAmount) {
    public boolean isEmpty() { return getType == Fluids.EMPTY; }
    public boolean is(Fluid fluid) { return getType == fluid; }
}
