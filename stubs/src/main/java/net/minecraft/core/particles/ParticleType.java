// Stand-in for the host (Minecraft).
package net.minecraft.core.particles;

/** A kind of particle. */
public class ParticleType<T extends ParticleOptions> {}
