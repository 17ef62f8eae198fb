// Stand-in for the host (Minecraft).
package net.minecraft.network.chat;

/** Chat text. */
public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text); }
}
