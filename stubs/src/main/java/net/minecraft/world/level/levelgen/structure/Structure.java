// Stand-in for the host (Minecraft).
package net.minecraft.world.level.levelgen.structure;

/** A kind of generated structure; identified by its registry id. */
public class Structure {}
