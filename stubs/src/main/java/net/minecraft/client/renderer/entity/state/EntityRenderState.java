// Stand-in for the host (Minecraft).
package net.minecraft.client.renderer.entity.state;

/** What one frame draws of an entity. */
public class EntityRenderState {
    public double distanceToCameraSq;
}
