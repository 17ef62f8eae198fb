// Stand-in for the host (Minecraft).
package net.minecraft.util;

public enum TriState { TRUE, FALSE, DEFAULT }
