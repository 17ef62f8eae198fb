// Stand-in for the host (Minecraft).
package net.minecraft.network.syncher;

/** The id of a synced entity value. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    @Override public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }
    @Override public int hashCode() { return id; }
}
