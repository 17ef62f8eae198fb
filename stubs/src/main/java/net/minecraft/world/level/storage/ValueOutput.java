// Stand-in for the host (Minecraft).
package net.minecraft.world.level.storage;

/** Where saved values go. */
public interface ValueOutput {
    void putString(String key, String value);
    void putLong(String key, long value);
    void putBoolean(String key, boolean value);
}
