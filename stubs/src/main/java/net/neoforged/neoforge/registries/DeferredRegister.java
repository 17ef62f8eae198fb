// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/** Entries of a mod for one registry, added when the registry's {@link RegisterEvent} is posted. */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ?>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) { this.registryKey = registryKey; this.namespace = namespace; }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) { return new DeferredRegister<>(registry.key(), namespace); }
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) { return new DeferredRegister<>(registryKey, namespace); }

    /**
     * This stub keeps every entry and never seals. NeoForge throws on a repeated name, and on any
     * registration after its RegisterEvent has fired.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> value) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(namespace, name)));
        entries.put(holder, value);
        return holder;
    }

    /**
     * This stub can add its listener to any number of buses, while NeoForge rejects a second bus.
     */
    public void register(IEventBus modBus) { modBus.addListener(RegisterEvent.class, this::addEntries); }

    private void addEntries(RegisterEvent event) { entries.forEach((holder, value) -> event.register(registryKey, holder.getId(), value::get)); }
}
