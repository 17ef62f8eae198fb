// Stand-in for the host (Minecraft).
package net.minecraft.world;

/** The outcome of a use or interaction. */
public enum InteractionResult { SUCCESS, CONSUME, PASS, FAIL }
