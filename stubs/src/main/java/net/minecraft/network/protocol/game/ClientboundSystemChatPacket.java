// Stand-in for the host (Minecraft).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** A system message for a player's chat, or for the action bar when {@code overlay}. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) {}
