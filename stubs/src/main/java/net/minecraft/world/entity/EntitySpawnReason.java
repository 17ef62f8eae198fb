// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, STRUCTURE, BREEDING, SPAWN_ITEM_USE, COMMAND, EVENT, LOAD }
