// Stand-in for the host (Minecraft).
package net.minecraft.network.syncher;

/** The kind of a synced entity value. */
public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id); }
}
