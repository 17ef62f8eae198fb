// Stand-in for the host (Minecraft).
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;

/** Text with its formatting; equal when text and formatting are. */
public final class MutableComponent implements Component {
    private final String text;
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text) { this.text = Objects.requireNonNull(text); }

    /**
     * Keeps each format added; in the game a later color replaces an earlier one.
     */
    public MutableComponent withStyle(ChatFormatting format) { style.add(format); return this; }
    @Override public String getString() { return text; }
    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && m.text.equals(text) && m.style.equals(style); }
    @Override public int hashCode() { return text.hashCode(); }
    @Override public String toString() { return "literal{" + text + "}" + (style.isEmpty() ? "" : style); }
}
