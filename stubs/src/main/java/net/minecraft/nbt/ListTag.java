// Stand-in for the host (Minecraft).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** An ordered list of values; the {@code ...Or} getters return the default for a missing index or another type. */
public final class ListTag implements Tag {
    final List<Object> values = new ArrayList<>();

    /**
     * Ints are stored as plain Integers, unlike Minecraft's ListTag, which holds IntTag objects.
     * The getters and text output treat both alike.
     */
    static Object unwrap(Tag tag) { return tag instanceof IntTag i ? i.value() : tag; }

    public boolean add(Tag tag) { return values.add(unwrap(tag)); }
    public boolean isEmpty() { return values.isEmpty(); }
    public int size() { return values.size(); }
    private Object get(int index) { return index >= 0 && index < values.size() ? values.get(index) : null; }

    public int getIntOr(int index, int fallback) { return get(index) instanceof Number n ? n.intValue() : fallback; }
    public CompoundTag getCompoundOrEmpty(int index) { return get(index) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getListOrEmpty(int index) { return get(index) instanceof ListTag l ? l : new ListTag(); }
    public Stream<CompoundTag> compoundStream() { return values.stream().filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast); }

    @Override public ListTag copy() { ListTag copy = new ListTag(); values.forEach(v -> copy.values.add(Tag.copyValue(v))); return copy; }
    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.stream().map(Tag::toText).collect(Collectors.joining(",", "[", "]")); }
}
