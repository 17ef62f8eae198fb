// Stand-in for the host (Minecraft).
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/** The client: its player, the player's game mode, the overlay and the open screen. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;

    public static Minecraft getInstance() { return INSTANCE; }

    /** The entity the camera follows: always the player here. */
    public Entity getCameraEntity() { return player; }
    public void setScreen(Screen screen) { this.screen = screen; }
}
