// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block type with all its states; {@code toString()} is {@code Block{ns:id}}. */
public class Block implements ItemLike {
    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        List<Property<?>> sorted = new ArrayList<>(properties.defaults.keySet());
        sorted.sort(Comparator.comparing(Property::getName));
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>(List.of(new LinkedHashMap<>()));
        for (Property<?> property : sorted) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (var base : combinations) for (Comparable<?> value : property.getPossibleValues()) { var m = new LinkedHashMap<>(base); m.put(property, value); next.add(m); }
            combinations = next;
        }
        Map<Map<Property<?>, Comparable<?>>, BlockState> table = new HashMap<>();
        for (var values : combinations) table.put(values, new BlockState(this, values));
        table.values().forEach(state -> state.populateNeighbours(table));
        defaultState = table.get(properties.defaults);
    }

    /** A shape in sixteenths of a block. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16); }

    public final BlockState defaultBlockState() { return defaultState; }
    public boolean isAir() { return properties.air; }
    public boolean hasBlockEntity() { return properties.blockEntity; }
    public SoundType getSoundType() { return properties.sound; }
    public VoxelShape getCollisionShape(BlockState state) { return properties.shape.apply(state); }
    /** Whether an item of the same id exists for this block. */
    public boolean hasItem() { return properties.item; }
    @Override public Item asItem() { return Item.byBlock(this); }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** How a block behaves: its properties with their default values, shape, sound and flags. */
    public static final class Properties {
        private final Map<Property<?>, Comparable<?>> defaults = new HashMap<>();
        private Function<BlockState, VoxelShape> shape = state -> Shapes.block();
        private SoundType sound = SoundType.STONE;
        private boolean air, blockEntity, item = true;

        public static Properties of() { return new Properties(); }

        public <T extends Comparable<T>> Properties with(Property<T> property, T defaultValue) { defaults.put(property, defaultValue); return this; }
        public Properties shape(Function<BlockState, VoxelShape> shape) { this.shape = shape; return this; }
        public Properties shape(VoxelShape shape) { return shape(state -> shape); }
        public Properties noCollision() { return shape(Shapes.empty()); }
        public Properties sound(SoundType sound) { this.sound = sound; return this; }
        /**
         * Unlike Minecraft's, air() here also clears the collision shape; there the air flag and
         * the collision are set separately.
         */
        public Properties air() { air = true; return noCollision(); }
        public Properties blockEntity() { blockEntity = true; return this; }
        public Properties noItem() { item = false; return this; }
    }
}
