// Stand-in for the host (Minecraft).
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

/**
 * The client's channel to the server for the player's actions. Client and server share one
 * process here, so it delivers straight to the server player.
 */
public class MultiPlayerGameMode {
    private final ServerPlayer server;

    public MultiPlayerGameMode(ServerPlayer server) { this.server = server; }

    /** A menu button click reaches the server menu only while that menu is still the open one. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (server.containerMenu.containerId == containerId && server.containerMenu.clickMenuButton(server, buttonId)) {
            server.containerMenu.broadcastChanges();
        }
    }
}
