// Stand-in for the host (Minecraft).
package net.minecraft.network.syncher;

/** The id of a synced entity value. */
public record EntityDataAccessor<T>(int id) {}
