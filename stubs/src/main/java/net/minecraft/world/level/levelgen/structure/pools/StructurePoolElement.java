// Stand-in for the host (Minecraft).
package net.minecraft.world.level.levelgen.structure.pools;

/** An element of a template pool. */
public abstract class StructurePoolElement {}
