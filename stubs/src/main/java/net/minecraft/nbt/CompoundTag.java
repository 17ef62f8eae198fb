// Stand-in for the host (Minecraft).
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Named values. The {@code ...Or} getters return the default when the key is missing or holds
 * another type; {@link #toString()} is text with the keys sorted.
 */
public final class CompoundTag implements Tag {
    final Map<String, Object> values = new HashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    public void remove(String key) { values.remove(key); }

    public void putString(String key, String value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    /**
     * Returns nothing; the game's put returns the tag that was there before, or null.
     */
    public void put(String key, Tag tag) { values.put(key, ListTag.unwrap(tag)); }

    public String getStringOr(String key, String fallback) { return values.get(key) instanceof String s ? s : fallback; }
    public boolean getBooleanOr(String key, boolean fallback) { return values.get(key) instanceof Number n ? n.byteValue() != 0 : fallback; }
    public int getIntOr(String key, int fallback) { return values.get(key) instanceof Number n ? n.intValue() : fallback; }
    public long getLongOr(String key, long fallback) { return values.get(key) instanceof Number n ? n.longValue() : fallback; }
    public float getFloatOr(String key, float fallback) { return values.get(key) instanceof Number n ? n.floatValue() : fallback; }
    public double getDoubleOr(String key, double fallback) { return values.get(key) instanceof Number n ? n.doubleValue() : fallback; }
    public CompoundTag getCompoundOrEmpty(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getListOrEmpty(String key) { return values.get(key) instanceof ListTag l ? l : new ListTag(); }

    @Override public CompoundTag copy() { CompoundTag copy = new CompoundTag(); values.forEach((k, v) -> copy.values.put(k, Tag.copyValue(v))); return copy; }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() {
        return new TreeMap<>(values).entrySet().stream().map(e -> (e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : Tag.toText(e.getKey())) + ":" + Tag.toText(e.getValue()))
            .collect(Collectors.joining(",", "{", "}"));
    }
}
