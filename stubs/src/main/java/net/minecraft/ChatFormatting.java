// Stand-in for the host (Minecraft).
package net.minecraft;

/** Text colours and styles. */
public enum ChatFormatting { GREEN, AQUA, RED, GOLD, YELLOW, GRAY, WHITE }
