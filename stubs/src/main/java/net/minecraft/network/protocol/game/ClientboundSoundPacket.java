// Stand-in for the host (Minecraft).
package net.minecraft.network.protocol.game;

import net.minecraft.sounds.SoundEvent;

/** A sound the client plays. */
public record ClientboundSoundPacket(SoundEvent sound) {}
