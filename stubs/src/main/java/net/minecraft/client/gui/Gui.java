// Stand-in for the host (Minecraft).
package net.minecraft.client.gui;

/** The in-game overlay. */
public class Gui {
    public final Hud hud = new Hud();

    /** Whether the overlay is hidden (F1). */
    public static final class Hud {
        public boolean hidden;
        public boolean isHidden() { return hidden; }
    }
}
