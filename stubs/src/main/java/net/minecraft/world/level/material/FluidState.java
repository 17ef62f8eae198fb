// Stand-in for the host (Minecraft).
package net.minecraft.world.level.material;

/** The fluid in a block; only whether there is one is kept. */
public record FluidState(boolean isEmpty) {}
