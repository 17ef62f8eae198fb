// Stand-in for the host (Minecraft).
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A clickable rectangle with a message; pressing it runs its action while it is active. */
public class Button {
    protected static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    public boolean active = true;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Component message;
    private final OnPress onPress;
    private boolean hovered;
    private boolean focused;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        // The narration factory is ignored in this stub, whereas Minecraft's Button keeps it to
        // build what the narrator reads.
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message; this.onPress = onPress;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isHoveredOrFocused() { return hovered || focused; }

    /**
     * This stub skips the action while the button is inactive, unlike Minecraft's Button, whose
     * onPress runs it unconditionally.
     */
    public void onPress() { if (active) onPress.onPress(this); }

    /** Enter, keypad Enter and Space press the button. */
    public boolean keyPressed(KeyEvent event) {
        if (!active || event.key() != GLFW.GLFW_KEY_ENTER && event.key() != GLFW.GLFW_KEY_KP_ENTER && event.key() != GLFW.GLFW_KEY_SPACE) return false;
        onPress();
        return true;
    }

    /** Updates the hover state from the mouse, then draws the contents. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Plain fills stand in for Minecraft's button sprites.
        graphics.fill(x, y, x + width, y + height, active ? 0xFF555555 : 0xFF333333);
        graphics.centeredText(Minecraft.getInstance().font, message.getString(), x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds the narrated message from the default one. */
    @FunctionalInterface
    public interface CreateNarration {
        Component createNarrationMessage(Supplier<Component> defaultMessage);
    }
}
