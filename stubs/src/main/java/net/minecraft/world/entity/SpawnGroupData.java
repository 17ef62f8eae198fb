// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

/** Data shared by entities spawned together. */
public interface SpawnGroupData {}
