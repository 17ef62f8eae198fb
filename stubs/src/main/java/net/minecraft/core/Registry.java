// Stand-in for the host (Minecraft).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Ids and values both ways, with tags. */
public interface Registry<T> extends HolderLookup<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    Identifier getKey(T value);
    T getValue(Identifier id);
    Holder.Reference<T> getOrThrow(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);
    boolean is(TagKey<T> tag, T value);

    static <T, V extends T> V register(Registry<T> registry, Identifier id, V value) { return ((MappedRegistry<T>) registry).register(id, value); }
}
