/*
 * Blocks pathfinding through positions that VillageSiteGuard reserves for a mob. Each
 * PathfindingContext takes a snapshot from the guard for its mob when it is constructed. Every
 * later getPathTypeFromState call on that context checks the snapshot and turns reserved
 * coordinates into BLOCKED.
 */
package com.peldenor.minecraft.mixin;

import com.peldenor.minecraft.VillageSiteGuard;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Marks positions reserved by village sites as blocked for the mob's pathfinding. */
@Mixin(PathfindingContext.class)
public abstract class ConstructionPathMixin {

    /**
     * Per-context snapshot; it may be null, in which case lookups keep their vanilla path types.
     */
    @Unique
    private VillageSiteGuard.PathSnapshot peldenor$sites;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void peldenor$capture(final CollisionGetter level, final Mob mob,
            final CallbackInfo ci) {
        // Taken once at construction, so every per-block lookup in this context reuses the same
        // snapshot.
        peldenor$sites = VillageSiteGuard.pathSnapshot(mob);
    }

    @Inject(method = "getPathTypeFromState", at = @At("RETURN"), cancellable = true)
    private void peldenor$reserved(final int x, final int y, final int z,
            final CallbackInfoReturnable<PathType> cir) {
        // Runs after the vanilla type is computed, so reserved coordinates are blocked whatever
        // type they would otherwise have had.
        if (peldenor$sites != null && peldenor$sites.blocked(x, y, z)) {
            cir.setReturnValue(PathType.BLOCKED);
        }
    }
}
