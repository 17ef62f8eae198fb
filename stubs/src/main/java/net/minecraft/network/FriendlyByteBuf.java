// Stand-in for the host (Minecraft).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

import java.nio.charset.StandardCharsets;

/** A growable heap byte buffer with the game's string and var-int encodings. */
public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    /**
     * The game's FriendlyByteBuf wraps a ByteBuf passed to its constructor; this stub is itself a
     * heap buffer, 256 bytes at first.
     */
    public FriendlyByteBuf() { super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE); }

    /** Throws when the text is longer than {@code maxLength} characters. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) { writeUtf(this, text, maxLength); return this; }
    /** Throws when the encoded text is longer than {@code maxLength} characters. */
    public String readUtf(int maxLength) { return readUtf(this, maxLength); }

    private static void writeVarInt(ByteBuf buf, int value) {
        while ((value & -128) != 0) { buf.writeByte(value & 127 | 128); value >>>= 7; }
        buf.writeByte(value);
    }

    private static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public static void writeUtf(ByteBuf buf, String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    /**
     * Too few readable bytes surface here as Netty's IndexOutOfBoundsException; the game checks
     * first and throws DecoderException, as it throws EncoderException where writeUtf throws
     * IllegalArgumentException.
     */
    public static String readUtf(ByteBuf buf, int maxLength) {
        int bytes = readVarInt(buf);
        if (bytes > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String text = buf.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}
