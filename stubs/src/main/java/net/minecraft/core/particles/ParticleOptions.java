// Stand-in for the host (Minecraft).
package net.minecraft.core.particles;

/** A particle kind with its settings. */
public interface ParticleOptions {}
