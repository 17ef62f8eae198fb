// Stand-in for the host (Minecraft).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

/** 16×16×16 values, all the default until one is set. */
public final class PalettedContainer<T> {
    private final T fallback;
    /**
     * This stays null until the first set, and maybeHas then tests the stored values exactly; the
     * host keeps a palette, which may still hold values no longer in the section.
     */
    private Object[] values;

    public PalettedContainer(T fallback) { this.fallback = fallback; }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return values == null ? fallback : (T) values[index(x, y, z)]; }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        if (values == null) { values = new Object[4096]; Arrays.fill(values, fallback); }
        T old = (T) values[index(x, y, z)];
        values[index(x, y, z)] = value;
        return old;
    }

    /** Whether any value matches. */
    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> test) { return values == null ? test.test(fallback) : Arrays.stream(values).distinct().anyMatch(v -> test.test((T) v)); }
}
