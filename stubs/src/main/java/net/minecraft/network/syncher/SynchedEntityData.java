// Stand-in for the host (Minecraft).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

/** An entity's synced values; a changed value is reported to the entity. */
public final class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Entity entity, Map<Integer, Object> values) { this.entity = entity; this.values = values; }

    /** Ids continue after the last id defined by the class or its nearest superclass that defines any. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> type, EntityDataSerializer<T> serializer) {
        int id = 0;
        if (LAST_ID.containsKey(type)) id = LAST_ID.get(type) + 1;
        else for (Class<?> c = type; c != Entity.class; ) { c = c.getSuperclass(); if (LAST_ID.containsKey(c)) { id = LAST_ID.get(c) + 1; break; } }
        // No upper bound here; the game rejects ids above 254.
        LAST_ID.put(type, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity);
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!Objects.equals(get(key), value)) { values.put(key.id(), value); entity.onSyncedDataUpdated(key); }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            values.put(key.id(), value);
            return this;
        }

        /**
         * The game throws here when an id below the highest defined one was left undefined; this
         * map may have gaps.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, values); }
    }
}
