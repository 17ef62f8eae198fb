// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;

/** Tells the client to open a menu of the type with the title and the extra data written for it. */
public record AdvancedOpenScreenPayload(int windowId, MenuType<?> menuType, Component name, byte[] additionalData) {}
