// Stand-in for the host (Minecraft).
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Where saved values go. */
public interface ValueOutput {
    void putString(String key, String value);
    void putLong(String key, long value);
    void putBoolean(String key, boolean value);
    void putInt(String key, int value);
    void putDouble(String key, double value);
    /** Keeps a copy of the tag; the stand-in stores compound tags where the host stores any value through its codec. */
    void store(String key, CompoundTag value);
}
