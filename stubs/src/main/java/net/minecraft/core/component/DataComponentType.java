// Stand-in for the host (Minecraft).
package net.minecraft.core.component;

/** The key of one kind of item data. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
