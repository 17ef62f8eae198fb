// Stand-in for the host (Minecraft).
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(), WATER = new Fluid();

    private Fluids() {}
}
