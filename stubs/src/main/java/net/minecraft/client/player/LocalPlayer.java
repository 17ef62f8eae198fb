// Stand-in for the host (Minecraft).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The client's copy of a player, with its own open menu. Client and server share one process
 * here, so what the server would send or receive goes straight to the server player.
 */
public class LocalPlayer extends Player {
    private final ServerPlayer server;

    public LocalPlayer(ServerPlayer server) { super(server.level(), server.getScoreboardName()); this.server = server; }

    /** Mirrors the server player, as health updates would. */
    @Override public boolean isAlive() { return server.isAlive(); }

    /** Closes the menu on the server, then the client's copy and the screen. */
    @Override public void closeContainer() {
        server.closeContainer();
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
