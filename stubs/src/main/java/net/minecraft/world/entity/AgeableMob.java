// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A mob that grows up: a negative age is a baby, 0 an adult ready to breed; each server tick the age comes 1 nearer 0. */
public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    @Override public void tick() {
        super.tick();
        if (!level().isClientSide()) age -= Integer.signum(age);
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putInt("Age", age); }
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); age = input.getIntOr("Age", 0); }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    @Override public boolean isBaby() { return age < 0; }
    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);
}
