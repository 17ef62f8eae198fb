// Stand-in for the host (Minecraft).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Draws entities of one type through a render state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {}

    public abstract S createRenderState();

    /** A new state holding what this frame draws of the entity. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Copies from the entity what the frame draws: here its squared distance to the camera. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.distanceToCameraSq = Minecraft.getInstance().getCameraEntity().distanceToSqr(entity);
    }

    /** Draws the state; the stand-in has no picture, so only models are posed. */
    public void render(S state) {}
}
