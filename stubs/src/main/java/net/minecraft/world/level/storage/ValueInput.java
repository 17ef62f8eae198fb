// Stand-in for the host (Minecraft).
package net.minecraft.world.level.storage;

/** Saved values; the getters return the default when a key is missing. */
public interface ValueInput {
    String getStringOr(String key, String fallback);
    long getLongOr(String key, long fallback);
    boolean getBooleanOr(String key, boolean fallback);
}
