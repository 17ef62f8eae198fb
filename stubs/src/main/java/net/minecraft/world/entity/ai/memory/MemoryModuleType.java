// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;

/** The key of one kind of memory. */
public final class MemoryModuleType<U> {
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<PositionTracker> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>("job_site"), HOME = new MemoryModuleType<>("home"),
        MEETING_POINT = new MemoryModuleType<>("meeting_point");
    public static final MemoryModuleType<AgeableMob> BREED_TARGET = new MemoryModuleType<>("breed_target");
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target"), NEAREST_HOSTILE = new MemoryModuleType<>("nearest_hostile");
    private final String name;

    private MemoryModuleType(String name) { this.name = name; }

    /**
     * Builds the name itself; Minecraft's type is registered and prints its registry key.
     */
    @Override public String toString() { return "minecraft:" + name; }
}
