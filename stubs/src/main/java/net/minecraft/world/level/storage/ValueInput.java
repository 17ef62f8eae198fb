// Stand-in for the host (Minecraft).
package net.minecraft.world.level.storage;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/** Saved values; the getters return the default when a key is missing. */
public interface ValueInput {
    String getStringOr(String key, String fallback);
    long getLongOr(String key, long fallback);
    boolean getBooleanOr(String key, boolean fallback);
    int getIntOr(String key, int fallback);
    double getDoubleOr(String key, double fallback);
    Optional<Long> getLong(String key);
    /** A copy of the stored compound tag, or empty when there is none. */
    Optional<CompoundTag> read(String key);
}
