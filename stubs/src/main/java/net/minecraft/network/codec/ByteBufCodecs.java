// Stand-in for the host (Minecraft).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    /** UTF-8 text of at most {@code maxLength} characters, with a var-int byte length before it. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override public String decode(ByteBuf buffer) { return FriendlyByteBuf.readUtf(buffer, maxLength); }
            @Override public void encode(ByteBuf buffer, String value) { FriendlyByteBuf.writeUtf(buffer, value, maxLength); }
        };
    }
}
