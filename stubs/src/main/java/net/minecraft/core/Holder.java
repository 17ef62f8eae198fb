// Stand-in for the host (Minecraft).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** A registry entry: its value and, when registered, its key. */
public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();
    default boolean is(ResourceKey<T> key) { return unwrapKey().filter(key::equals).isPresent(); }

    static <T> Holder<T> direct(T value) { return new Reference<>(null, value); }

    /** An entry with a key, or a direct value when the key is null. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
