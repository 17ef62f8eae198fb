// Stand-in for the host (Minecraft).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/** Collects a frame's draw calls in order, with their parameters, for a painter to replay. */
public class GuiGraphicsExtractor {
    private final List<Draw> draws = new ArrayList<>();

    public sealed interface Draw permits Fill, Outline, Text, Scissor, DisableScissor {}
    /** A filled rectangle from (x1, y1) inclusive to (x2, y2) exclusive. */
    public record Fill(int x1, int y1, int x2, int y2, int color) implements Draw {}
    /** A 1 px border inside the rectangle at (x, y) of the given size. */
    public record Outline(int x, int y, int width, int height, int color) implements Draw {}
    /** A single line of text whose left edge is x. */
    public record Text(String text, int x, int y, int color, boolean shadow) implements Draw {}
    /** Clips later draws to the rectangle until the matching {@link DisableScissor}. */
    public record Scissor(int x1, int y1, int x2, int y2) implements Draw {}
    public record DisableScissor() implements Draw {}

    public List<Draw> draws() { return draws; }

    public void fill(int x1, int y1, int x2, int y2, int color) { draws.add(new Fill(x1, y1, x2, y2, color)); }
    public void outline(int x, int y, int width, int height, int color) { draws.add(new Outline(x, y, width, height, color)); }
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { draws.add(new Text(text, x, y, color, shadow)); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(font, text.toString(), x, y, color, shadow); }
    /** Centred on x, with a shadow. */
    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color, true); }
    public void enableScissor(int x1, int y1, int x2, int y2) { draws.add(new Scissor(x1, y1, x2, y2)); }
    public void disableScissor() { draws.add(new DisableScissor()); }
}
