// Stand-in for the host (Minecraft).
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Block states as {@code {Name:"ns:id",Properties:{key:"value"}}}. */
public final class NbtUtils {
    private NbtUtils() {}

    /** An unknown name gives air; unknown properties or values are left at their defaults. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name")) return Blocks.AIR.defaultBlockState();
        var block = blocks.get(ResourceKey.create(Registries.BLOCK, Identifier.parse(tag.getStringOr("Name", ""))));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (Property<?> property : state.getProperties())
            if (properties.contains(property.getName())) state = with(state, property, properties.getStringOr(property.getName(), ""));
        return state;
    }

    /**
     * A value the property cannot parse leaves the state unchanged without a word; the game's
     * reader also logs a warning for it.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) { return property.getName(state.getValue(property)); }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getProperties().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.getProperties()) properties.putString(property.getName(), name(state, property));
            tag.put("Properties", properties);
        }
        return tag;
    }
}
