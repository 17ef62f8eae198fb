// Stand-in for the host (Minecraft).
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Saved values written into a new tag. */
public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput() {}

    /**
     * This stub ignores the reporter, while the host passes encoding problems to it.
     */
    public static TagValueOutput createWithoutContext(ProblemReporter reporter) { return new TagValueOutput(); }

    /** The tag written so far. */
    public CompoundTag buildResult() { return tag; }

    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void store(String key, CompoundTag value) { tag.put(key, value.copy()); }
}
