// Stand-in for the host (Minecraft).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

/** The villager's model; its crossed arms rest tilted 0.75 rad forward. */
public class VillagerModel {
    public final ModelPart arms = new ModelPart(-0.75F);

    /** Poses the model for one frame's state: nothing here moves the arms from rest. */
    public void setupAnim(VillagerRenderState state) { arms.resetPose(); }
}
