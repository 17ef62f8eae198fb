// Stand-in for the host (Minecraft).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.world.entity.npc.villager.Villager;

public class VillagerRenderer extends EntityRenderer<Villager, VillagerRenderState> {
    public VillagerRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public VillagerRenderState createRenderState() { return new VillagerRenderState(); }
}
