// Stand-in for the host (Minecraft).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

/** A piece placed from a template pool element. */
public class PoolElementStructurePiece extends StructurePiece {
    private final StructurePoolElement element;

    public PoolElementStructurePiece(StructurePoolElement element, BoundingBox boundingBox) { super(boundingBox); this.element = element; }

    public StructurePoolElement getElement() { return element; }
}
