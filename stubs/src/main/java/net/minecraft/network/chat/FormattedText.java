// Stand-in for the host (Minecraft).
package net.minecraft.network.chat;

/** Text that can be measured and drawn. */
public interface FormattedText {
    String getString();
}
