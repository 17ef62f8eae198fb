// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry entry by key, resolved once its registry has it. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public Identifier getId() { return key.identifier(); }

    /** The registered value; throws before registration. */
    @SuppressWarnings("unchecked")
    @Override public T get() {
        if (value == null) {
            Registry<?> registry = BuiltInRegistries.ACCESS.registry(ResourceKey.createRegistryKey(key.registry()));
            value = registry == null ? null : (T) registry.getValue(key.identifier());
            if (value == null) throw new IllegalStateException("Trying to access unbound value: " + key);
        }
        return value;
    }
}
