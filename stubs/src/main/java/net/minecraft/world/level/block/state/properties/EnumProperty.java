// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/** An enum property; values are named by their lowercase constant names. */
public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private final List<E> values;

    private EnumProperty(String name, Class<E> type, List<E> values) { super(name, type); this.values = values; }

    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) { return new EnumProperty<>(name, type, List.of(type.getEnumConstants())); }
    @SafeVarargs
    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type, E... values) { return new EnumProperty<>(name, type, List.of(values)); }
    @Override public List<E> getPossibleValues() { return values; }
    /**
     * This stub names each value by its lowercase constant name, while the host reads the value's
     * serialized name; for the enums used here the two agree.
     */
    @Override public String getName(E value) { return value.name().toLowerCase(Locale.ROOT); }
}
