package com.peldenor.minecraft.mixin.client;

import com.peldenor.minecraft.client.VillagerWorkAnimation;

import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VillagerRenderer.class)
abstract class VillagerRendererMixin {

    /** Runs at the tail so the work swing is kept for the state the host has just filled; the descriptor skips the bridge method. */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/npc/villager/Villager;Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;F)V",
            at = @At("TAIL"))
    private void peldenor$work(final Villager villager, final VillagerRenderState state, final float partialTick, final CallbackInfo callback) {
        VillagerWorkAnimation.extract(villager, state, partialTick);
    }
}
