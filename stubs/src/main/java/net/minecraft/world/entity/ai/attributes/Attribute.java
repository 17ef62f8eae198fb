// Stand-in for the host (Minecraft).
package net.minecraft.world.entity.ai.attributes;

/** A numeric trait of living entities with its default value. */
public class Attribute {
    private final double defaultValue;

    public Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    public double getDefaultValue() { return defaultValue; }
}
