// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class NeoForgeRegistries {
    /**
     * Holds only attachment types; NeoForge's own class also holds other registries, such as fluid
     * types.
     */
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "attachment_types")), null);

    static { BuiltInRegistries.register(ATTACHMENT_TYPES); }

    private NeoForgeRegistries() {}
}
