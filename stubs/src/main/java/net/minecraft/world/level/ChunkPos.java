// Stand-in for the host (Minecraft).
package net.minecraft.world.level;

/** A chunk's coordinates (block coordinates shifted right by 4). */
public record ChunkPos(int x, int z) {
    public static long pack(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static ChunkPos unpack(long packed) { return new ChunkPos((int) packed, (int) (packed >>> 32)); }
    public long pack() { return pack(x, z); }
    public int getMiddleBlockX() { return (x << 4) + 8; }
    public int getMiddleBlockZ() { return (z << 4) + 8; }
}
