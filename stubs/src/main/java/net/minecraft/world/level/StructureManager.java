// Stand-in for the host (Minecraft).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Finds structure starts through the loaded chunks' references. */
public final class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) { this.level = level; }

    /** The start of a structure in the tag with a piece containing the position, or an invalid start. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // A chunk that is not loaded gives the invalid start here, where Minecraft fetches the
        // chunk at its structure-reference status instead.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return StructureStart.INVALID_START;
        for (var entry : chunk.getAllReferences().entrySet()) {
            if (!registry.is(tag, entry.getKey())) continue;
            for (long packed : entry.getValue()) {
                ChunkPos at = ChunkPos.unpack(packed);
                LevelChunk startChunk = level.getChunkSource().getChunkNow(at.x(), at.z());
                StructureStart start = startChunk == null ? null : startChunk.getAllStarts().get(entry.getKey());
                if (start != null && start.isValid())
                    for (StructurePiece piece : start.getPieces()) if (piece.getBoundingBox().isInside(pos)) return start;
            }
        }
        return StructureStart.INVALID_START;
    }
}
