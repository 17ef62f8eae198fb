// Stand-in for the host (Minecraft).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Creates the renderer for an entity type. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are built from. */
    class Context {}
}
