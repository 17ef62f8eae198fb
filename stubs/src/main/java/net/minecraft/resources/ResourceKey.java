// Stand-in for the host (Minecraft).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

/** The id of an entry in a given registry; one shared instance per (registry, id). */
public final class ResourceKey<T> {
    /**
     * Keys stay here for good; the game's map holds them weakly, so unused ones can be collected.
     */
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private final Identifier registry, identifier;

    private ResourceKey(Identifier registry, Identifier identifier) { this.registry = registry; this.identifier = identifier; }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> of(Identifier registry, Identifier id) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registry + " / " + id, ignored -> new ResourceKey<>(registry, id));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) { return of(registry.identifier, id); }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) { return of(ROOT, id); }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registry; }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
