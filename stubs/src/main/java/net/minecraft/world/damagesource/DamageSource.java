// Stand-in for the host (Minecraft).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** What hurt an entity: the direct entity (an arrow) and the one that caused it (the shooter). */
public class DamageSource {
    private final Entity directEntity, causingEntity;

    public DamageSource(Entity directEntity, Entity causingEntity) { this.directEntity = directEntity; this.causingEntity = causingEntity; }

    public Entity getDirectEntity() { return directEntity; }
    public Entity getEntity() { return causingEntity; }
}
