/*
 * Client-only handler that decides whether a villager's name tag is drawn and with what text. The
 * label comes from VillagerNameplates, and visibility is forced on or off by its canShow check,
 * which uses the local player, whether the HUD is hidden and the squared camera distance. A tag
 * already vetoed by earlier handling is left alone.
 */
package com.peldenor.minecraft.client;

import com.peldenor.minecraft.VillagerNameplates;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.npc.villager.Villager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

@EventBusSubscriber(modid = "peldenor", value = Dist.CLIENT)
public final class VillagerNameplateRenderer {
    private VillagerNameplateRenderer() {
    }

    @SubscribeEvent
    public static void nameplate(RenderNameTagEvent.CanRender event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        if (event.canRender() == TriState.FALSE) {
            // An already suppressed nameplate stays hidden.
            return;
        }
        var minecraft = Minecraft.getInstance();
        Component label = VillagerNameplates.label(villager);
        // The villager the camera is attached to never shows its own tag, and a villager with no
        // label always has its tag hidden.
        boolean show = label != null && villager != minecraft.getCameraEntity()
                && VillagerNameplates.canShow(villager, minecraft.player,
                        minecraft.gui.hud.isHidden(), event.getEntityRenderState().distanceToCameraSq);
        // Text is replaced only when a label exists; otherwise the existing content is kept,
        // though it is hidden below.
        if (label != null) {
            event.setContent(label);
        }
        event.setCanRender(show ? TriState.TRUE : TriState.FALSE);
    }
}
