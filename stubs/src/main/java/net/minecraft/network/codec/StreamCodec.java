// Stand-in for the host (Minecraft).
package net.minecraft.network.codec;

/** Writes values of type V to buffers of type B and reads them back. */
public interface StreamCodec<B, V> {
    V decode(B buffer);
    void encode(B buffer, V value);
}
