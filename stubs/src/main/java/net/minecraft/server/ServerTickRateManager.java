// Stand-in for the host (Minecraft).
package net.minecraft.server;

/** The server's tick rate (20 per second unless changed). */
public class ServerTickRateManager {
    private final float tickrate = 20;

    public float tickrate() { return tickrate; }
    public long nanosecondsPerTick() { return (long) (1_000_000_000L / tickrate); }
}
