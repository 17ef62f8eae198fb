/*
 * Replaces the movement vector that Entity.collide returns for any mob with the one
 * VillageSiteGuard.clip derives from it. The guard therefore works on movement that has already
 * been adjusted for world collisions. Non-mob entities keep the vanilla result.
 */
package com.peldenor.minecraft.mixin;

import com.peldenor.minecraft.VillageSiteGuard;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the village site guard clip the resolved movement of mobs. */
@Mixin(Entity.class)
public abstract class ConstructionCollisionMixin {

    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void peldenor$perimeter(final Vec3 requested,
            final CallbackInfoReturnable<Vec3> cir) {
        // The cast through Object is needed because the mixin class is not itself a Mob subtype at
        // compile time.
        if ((Object) this instanceof final Mob npc) {
            cir.setReturnValue(VillageSiteGuard.clip(npc, cir.getReturnValue()));
        }
    }
}
