// Stand-in for the host (Minecraft).
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(float value) { return (int) Math.floor(value); }
    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }
}
