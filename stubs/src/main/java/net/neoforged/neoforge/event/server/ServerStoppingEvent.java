// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted before the server shuts down. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
