// Stand-in for the host (Minecraft).
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

/** A byte buffer made for the world's registries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /** The registries are not needed by any encoding here. */
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {}
}
