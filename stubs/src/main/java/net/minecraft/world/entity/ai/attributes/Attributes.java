// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Attributes {
    /**
     * Only five attributes exist here; Minecraft's Attributes holds many more.
     */
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20), MOVEMENT_SPEED = register("movement_speed", 0.7),
        FOLLOW_RANGE = register("follow_range", 32), ATTACK_DAMAGE = register("attack_damage", 2), ARMOR = register("armor", 0);

    private Attributes() {}

    private static Holder<Attribute> register(String id, double defaultValue) {
        return BuiltInRegistries.ATTRIBUTE.wrapAsHolder(Registry.register(BuiltInRegistries.ATTRIBUTE, Identifier.withDefaultNamespace(id), new Attribute(defaultValue)));
    }
}
