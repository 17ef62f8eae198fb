// Stand-in for the host (Minecraft).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Makes a menu and names its screen. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
