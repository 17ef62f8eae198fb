// Stand-in for the host (Minecraft).
package net.minecraft.server;

/** The server's tick rate: 20 per second. */
public class ServerTickRateManager {
    public long nanosecondsPerTick() { return 1_000_000_000L / 20; }
}
