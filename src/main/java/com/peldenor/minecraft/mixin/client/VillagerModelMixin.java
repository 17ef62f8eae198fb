package com.peldenor.minecraft.mixin.client;

import com.peldenor.minecraft.client.VillagerWorkAnimation;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VillagerModel.class)
abstract class VillagerModelMixin {

    /**
     * Runs after the host posed the model and lifts the crossed arms along a half sine of the swing:
     * none at 0 and 1, 1 rad at the middle of the gesture.
     */
    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void peldenor$swing(final VillagerRenderState state, final CallbackInfo callback) {
        ((VillagerModel) (Object) this).arms.xRot -= (float) Math.sin(VillagerWorkAnimation.swing(state) * Math.PI);
    }
}
