// Stand-in for the host (Minecraft).
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    int nextInt(int bound);
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();
    double nextGaussian();

    /**
     * Wraps java.util.Random behind only five methods, unlike Minecraft's random source, which
     * also offers setSeed and fork.
     */
    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public double nextDouble() { return random.nextDouble(); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
            @Override public double nextGaussian() { return random.nextGaussian(); }
        };
    }
}
