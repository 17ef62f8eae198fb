// Stand-in for the host (Minecraft).
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** Block-textured particles. */
public record BlockParticleOption(ParticleType<BlockParticleOption> getType, BlockState getState) implements ParticleOptions {}
