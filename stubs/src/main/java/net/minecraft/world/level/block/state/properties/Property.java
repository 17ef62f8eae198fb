// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property with a fixed list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    /**
     * This stub keeps identity equality, while the host's properties compare equal by name and
     * value class.
     */
    protected Property(String name, Class<T> valueClass) { this.name = name; this.valueClass = valueClass; }

    public String getName() { return name; }
    public Class<T> getValueClass() { return valueClass; }
    public abstract List<T> getPossibleValues();
    public abstract String getName(T value);
    public Optional<T> getValue(String name) { return getPossibleValues().stream().filter(v -> getName(v).equals(name)).findFirst(); }
    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}"; }
}
