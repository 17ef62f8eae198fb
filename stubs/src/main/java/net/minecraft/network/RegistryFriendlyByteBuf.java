// Stand-in for the host (Minecraft).
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

/** A byte buffer that also knows the world's registries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public RegistryAccess registryAccess() { return registryAccess; }
}
