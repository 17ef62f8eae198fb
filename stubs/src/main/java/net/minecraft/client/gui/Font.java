// Stand-in for the host (Minecraft).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Text metrics with a fixed advance of 6 px per character. */
public class Font {
    public static final int ADVANCE = 6;

    public int width(String text) { return text.codePointCount(0, text.length()) * ADVANCE; }

    /** The longest prefix of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, text.offsetByCodePoints(0, Math.min(text.codePointCount(0, text.length()), Math.max(0, width) / ADVANCE)));
    }

    /**
     * Wraps the text into lines no wider than the width: a line break ends a line, a line that
     * overflows breaks at its last space (which is dropped), and a word wider than the width is
     * cut where it overflows.
     */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String rest : text.getString().split("\n", -1)) {
            while (width(rest) > width) {
                String head = plainSubstrByWidth(rest, width);
                int space = head.lastIndexOf(' ');
                int cut = rest.charAt(head.length()) == ' ' ? head.length()
                        : space > 0 ? space : head.isEmpty() ? rest.offsetByCodePoints(0, 1) : head.length();
                lines.add(new Line(rest.substring(0, cut)));
                rest = rest.substring(cut < rest.length() && rest.charAt(cut) == ' ' ? cut + 1 : cut);
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    /** One wrapped line; its string form is its text. */
    public record Line(String text) implements FormattedCharSequence {
        @Override public String toString() { return text; }
    }
}
