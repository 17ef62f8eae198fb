// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted around each server tick. */
public abstract class ServerTickEvent extends Event {
    public static class Pre extends ServerTickEvent {
        public Pre(MinecraftServer server) {}
    }

    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {}
    }
}
