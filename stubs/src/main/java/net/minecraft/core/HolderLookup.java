// Stand-in for the host (Minecraft).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A registry's entries; {@link Provider} gives the registries of a world. */
public interface HolderLookup<T> extends HolderGetter<T> {
    interface Provider {
        <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry);
    }
}
