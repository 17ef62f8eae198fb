// Stand-in for the host (Minecraft).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** A generated structure: its pieces, starting chunk and kind; valid when it has pieces. */
public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) { this.structure = structure; this.chunkPos = chunkPos; this.pieces = List.copyOf(pieces); }

    public boolean isValid() { return !pieces.isEmpty(); }
    public Structure getStructure() { return structure; }
    public ChunkPos getChunkPos() { return chunkPos; }
    public List<StructurePiece> getPieces() { return pieces; }
    /**
     * On no pieces this throws NoSuchElementException, where the host throws
     * IllegalStateException; it is also recomputed on each call, while the host caches it.
     */
    public BoundingBox getBoundingBox() { return pieces.stream().map(StructurePiece::getBoundingBox).reduce(BoundingBox::encapsulate).orElseThrow(); }
}
