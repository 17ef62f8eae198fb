// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.monster;

/** A hostile mob. */
public interface Enemy {}
