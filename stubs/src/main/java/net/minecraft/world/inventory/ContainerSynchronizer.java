// Stand-in for the host (Minecraft).
package net.minecraft.world.inventory;

/** Sends a menu's changed data to the client. */
public interface ContainerSynchronizer {
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
