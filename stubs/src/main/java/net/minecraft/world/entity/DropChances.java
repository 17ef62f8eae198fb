// Stand-in for the host (Minecraft).
package net.minecraft.world.entity;

import java.util.Map;

/** The chance that each equipment slot drops on death (0.085 unless set). */
public record DropChances(Map<EquipmentSlot, Float> byEquipment) {
    public static final float DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085F;

    public float byEquipment(EquipmentSlot slot) { return byEquipment.getOrDefault(slot, DEFAULT_EQUIPMENT_DROP_CHANCE); }
}
