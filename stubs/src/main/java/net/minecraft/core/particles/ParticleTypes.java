// Stand-in for the host (Minecraft).
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>();

    private ParticleTypes() {}
}
