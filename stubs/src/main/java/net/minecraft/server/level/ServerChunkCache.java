// Stand-in for the host (Minecraft).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

/** A server level's loaded chunks. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** The chunk, or null when it is not loaded; never loads one. */
    public LevelChunk getChunkNow(int x, int z) { return level.getChunkNow(x, z); }
}
