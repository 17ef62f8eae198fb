// Stand-in for the host (Minecraft).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A full-window screen holding widgets; {@link #init()} lays them out for the current size. */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    protected int width;
    protected int height;
    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Opens or resizes the screen: stores the client and size, then lays the widgets out again. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() { widgets.clear(); init(); }

    protected <T extends Button> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }

    public List<Button> children() { return widgets; }

    public boolean isPauseScreen() { return true; }
    public boolean isInGameUi() { return false; }
    public Component getNarrationMessage() { return title; }
    public void tick() {}
    public void onClose() { minecraft.setScreen(null); }
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    /**
     * Escape closes the screen; Tab moves the focus to the next active widget (Shift+Tab to the
     * previous one, wrapping around); other keys go to the focused widget.
     */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        int focused = -1;
        for (int index = 0; index < widgets.size(); index++) if (widgets.get(index).isFocused()) focused = index;
        if (event.key() != GLFW.GLFW_KEY_TAB) return focused >= 0 && widgets.get(focused).keyPressed(event);
        int step = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1;
        for (int offset = 1; offset <= widgets.size(); offset++) {
            Button next = widgets.get(Math.floorMod((focused < 0 && step < 0 ? 0 : focused) + step * offset, widgets.size()));
            if (next.active) {
                if (focused >= 0) widgets.get(focused).setFocused(false);
                next.setFocused(true);
                return true;
            }
        }
        return false;
    }

    /** Draws the widgets in the order they were added. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Button widget : widgets) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
