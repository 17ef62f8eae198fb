// Stand-in for the host (Minecraft).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.world.entity.npc.villager.Villager;

public class VillagerRenderer extends EntityRenderer<Villager, VillagerRenderState> {
    private final VillagerModel model = new VillagerModel();

    public VillagerRenderer(EntityRendererProvider.Context context) { super(context); }

    public VillagerModel getModel() { return model; }

    @Override public VillagerRenderState createRenderState() { return new VillagerRenderState(); }
    /** The villager's part of the frame; the stand-in state holds only what every entity's does. */
    @Override public void extractRenderState(Villager villager, VillagerRenderState state, float partialTick) { super.extractRenderState(villager, state, partialTick); }
    @Override public void render(VillagerRenderState state) { model.setupAnim(state); }
}
