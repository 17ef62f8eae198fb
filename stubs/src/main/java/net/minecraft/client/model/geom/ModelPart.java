// Stand-in for the host (Minecraft).
package net.minecraft.client.model.geom;

/** One part of a model: its rotation about the x axis in radians, posed each frame from the one it was built with. */
public final class ModelPart {
    public final float initialXRot;
    public float xRot;

    public ModelPart(float xRot) { this.xRot = initialXRot = xRot; }

    public void resetPose() { xRot = initialXRot; }
}
