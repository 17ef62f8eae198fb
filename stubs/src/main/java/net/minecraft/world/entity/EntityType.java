// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A kind of entity: how to make one, and its size. */
public final class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final float width, height, eyeHeight;

    private EntityType(EntityFactory<T> factory, float width, float height, float eyeHeight) { this.factory = factory; this.width = width; this.height = height; this.eyeHeight = eyeHeight; }

    /** A new entity in the level, not yet added to it; null for types that are not made this way. */
    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getEyeHeight() { return eyeHeight; }
    /** The English name from the id, e.g. {@code villager} gives "Villager". */
    public Component getDescription() { return Component.englishName(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F, height = 1.8F, eyeHeight = -1;

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        /** The category only steers natural spawning, which there is none of here. */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }
        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> eyeHeight(float eyeHeight) { this.eyeHeight = eyeHeight; return this; }
        /** How far clients track the entity, in chunks; there is no client tracking here. */
        public Builder<T> clientTrackingRange(int chunks) { return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) { return new EntityType<>(factory, width, height, eyeHeight < 0 ? height * 0.85F : eyeHeight); }
    }
}
