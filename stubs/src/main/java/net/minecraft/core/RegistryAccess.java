// Stand-in for the host (Minecraft).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** The registries of a world, by registry key. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** The registry with the key, or null. */
    Registry<?> registry(ResourceKey<?> key);

    @SuppressWarnings("unchecked")
    @Override default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registry(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key.identifier());
        return (Registry<T>) registry;
    }
}
