// Stand-in for the host (Minecraft).
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry held in two maps; an unknown id gives the default value (null when there is none). */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();
    private final Identifier defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) { this.key = key; this.defaultId = defaultId; }

    /**
     * Minecraft's registry refuses new entries once it is frozen, but this one takes them at any
     * time.
     */
    public <V extends T> V register(Identifier id, V value) {
        if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate id " + id + " in " + key.identifier());
        byValue.put(value, new Holder.Reference<>(ResourceKey.create(key, id), value));
        return value;
    }

    /** Adds the values to the tag. */
    @SafeVarargs
    public final void bind(TagKey<T> tag, T... values) { Set<T> set = tags.computeIfAbsent(tag, ignored -> new HashSet<>()); for (T v : values) set.add(v); }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public Identifier getKey(T value) { Holder.Reference<T> h = byValue.get(value); return h == null ? null : h.key().identifier(); }
    /**
     * Minecraft keeps this fallback to a default value in its defaulted registry; its plain
     * MappedRegistry gives null for an unknown id.
     */
    @Override public T getValue(Identifier id) { T v = id == null ? null : byId.get(id); return v != null || defaultId == null ? v : byId.get(defaultId); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) { return Optional.ofNullable(byId.get(entry.identifier())).map(byValue::get); }
    @Override public Holder.Reference<T> getOrThrow(ResourceKey<T> entry) { return get(entry).orElseThrow(() -> new IllegalStateException("Missing key in " + key.identifier() + ": " + entry.identifier())); }
    @Override public Holder<T> wrapAsHolder(T value) { Holder<T> h = byValue.get(value); return h == null ? Holder.direct(value) : h; }
    @Override public boolean is(TagKey<T> tag, T value) { Set<T> set = tags.get(tag); return set != null && set.contains(value); }
    @Override public Iterator<T> iterator() { return byId.values().iterator(); }
}
