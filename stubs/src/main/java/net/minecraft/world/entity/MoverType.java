// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

/** What moves an entity. */
public enum MoverType { SELF, PLAYER }
