// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A kind of data attached to holders: its default value and how it is synced. */
public final class AttachmentType<T> {
    final Supplier<T> defaultValue;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

    private AttachmentType(Supplier<T> defaultValue, StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec) { this.defaultValue = defaultValue; this.syncCodec = syncCodec; }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }
    public StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec() { return syncCodec; }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) { syncCodec = codec; return this; }
        public AttachmentType<T> build() { return new AttachmentType<>(defaultValue, syncCodec); }
    }
}
