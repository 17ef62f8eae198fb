// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Experience lying in the world. */
public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
}
