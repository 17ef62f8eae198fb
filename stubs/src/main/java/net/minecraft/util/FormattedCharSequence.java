// Stand-in for the host (Minecraft).
package net.minecraft.util;

/** A line of styled text ready to draw. */
public interface FormattedCharSequence {}
