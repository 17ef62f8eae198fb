// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

/** A mob that attacks only when provoked. */
public interface NeutralMob {}
