// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block.state.properties;

public enum Half { TOP, BOTTOM }
