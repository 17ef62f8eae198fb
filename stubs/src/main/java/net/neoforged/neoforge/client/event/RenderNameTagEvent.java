// Stand-in for the host (NeoForge).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Client name-tag pass for one entity: the text it would show. */
public abstract class RenderNameTagEvent extends Event {
    private final Entity entity;
    private final EntityRenderState state;
    private Component content;

    protected RenderNameTagEvent(Entity entity, EntityRenderState state, Component content) {
        this.entity = entity; this.state = state; this.content = content;
    }

    public Entity getEntity() { return entity; }
    public EntityRenderState getEntityRenderState() { return state; }
    public Component getContent() { return content; }
    public void setContent(Component content) { this.content = content; }

    /** Decides whether the tag shows: DEFAULT leaves it to the vanilla rules. */
    public static class CanRender extends RenderNameTagEvent {
        private TriState canRender = TriState.DEFAULT;

        public CanRender(Entity entity, EntityRenderState state, Component content) { super(entity, state, content); }

        public TriState canRender() { return canRender; }
        public void setCanRender(TriState canRender) { this.canRender = canRender; }
    }
}
