// Stand-in for the host (Minecraft).
package net.minecraft.client.input;

/** A key press: GLFW key code, scancode and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {}
