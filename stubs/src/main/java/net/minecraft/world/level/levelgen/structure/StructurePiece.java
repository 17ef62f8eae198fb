// Stand-in for the host (Minecraft).
package net.minecraft.world.level.levelgen.structure;

/** A part of a structure start. */
public abstract class StructurePiece {
    protected final BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) { this.boundingBox = boundingBox; }

    public BoundingBox getBoundingBox() { return boundingBox; }
}
