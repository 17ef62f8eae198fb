// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** A mob that grows up: a negative age is a baby, 0 an adult ready to breed. */
public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    @Override public boolean isBaby() { return age < 0; }
    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);
}
