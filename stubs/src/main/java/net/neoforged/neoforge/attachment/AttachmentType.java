// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A kind of data attached to holders: its default value. */
public final class AttachmentType<T> {
    final Supplier<T> defaultValue;

    private AttachmentType(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        /** There are no clients to sync to here. */
        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) { return this; }
        public AttachmentType<T> build() { return new AttachmentType<>(defaultValue); }
    }
}
