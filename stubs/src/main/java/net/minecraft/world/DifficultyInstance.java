// Stand-in for the host (Minecraft).
package net.minecraft.world;

/** The local difficulty at a place. */
public class DifficultyInstance {}
