/*
 * Passes a villager's swing progress from the entity into its render state for villagers holding a
 * flagged visual tool. extract, during render-state extraction, stores or clears the value keyed
 * by the state object, and swing later reads it back, giving 0 when there is no entry. The
 * WeakHashMap lets entries disappear once a state object is no longer referenced elsewhere.
 */
package com.peldenor.minecraft.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class VillagerWorkAnimation {
    private static final Map<VillagerRenderState, Float> swings = new WeakHashMap<>();

    public static void extract(Villager villager, VillagerRenderState state, float partialTick) {
        ItemStack tool = villager.getMainHandItem();
        // Only adults whose main-hand item has the peldenor_visual_tool flag set in its
        // custom data swing.
        boolean active = !villager.isBaby()
                && tool.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .copyTag().getBooleanOr("peldenor_visual_tool", false);
        if (active) {
            swings.put(state, villager.getSwingAnimation(partialTick));
        } else {
            // Removing the entry stops a state that held a swing earlier from keeping it after the
            // villager stops qualifying.
            swings.remove(state);
        }
    }

    public static float swing(VillagerRenderState state) {
        return swings.getOrDefault(state, 0.0F);
    }
}
