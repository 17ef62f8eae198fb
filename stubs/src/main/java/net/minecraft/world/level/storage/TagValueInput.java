// Stand-in for the host (Minecraft).
package net.minecraft.world.level.storage;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Saved values read from a tag. */
public final class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) { this.tag = tag; }

    /**
     * Reporter and registries are ignored here, while the host reports read problems to the
     * reporter and uses the registries for codec reads.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) { return new TagValueInput(tag); }

    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public Optional<Long> getLong(String key) { return tag.contains(key) ? Optional.of(tag.getLongOr(key, 0)) : Optional.empty(); }
    @Override public Optional<CompoundTag> read(String key) { return tag.contains(key) ? Optional.of(tag.getCompoundOrEmpty(key).copy()) : Optional.empty(); }
}
