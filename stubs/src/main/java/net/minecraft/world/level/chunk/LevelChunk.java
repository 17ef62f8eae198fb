// Stand-in for the host (Minecraft).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A loaded 16-wide column: its sections from the level's minimum Y up, and its structure starts and references. */
public final class LevelChunk {
    private final Level level;
    private final LevelChunkSection[] sections;
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, Set<Long>> references = new HashMap<>();

    public LevelChunk(Level level) {
        this.level = level;
        sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public LevelChunkSection[] getSections() { return sections; }
    public BlockState getBlockState(BlockPos p) { return sections[(p.getY() - level.getMinY()) >> 4].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15); }
    /** Sets the state and returns the previous one. */
    public BlockState setBlockState(BlockPos p, BlockState state) { return sections[(p.getY() - level.getMinY()) >> 4].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state); }

    public Map<Structure, StructureStart> getAllStarts() { return starts; }
    /** For each structure, the packed positions of the chunks holding starts that reach into this chunk. */
    public Map<Structure, Set<Long>> getAllReferences() { return references; }
    public void setStartForStructure(Structure structure, StructureStart start) { starts.put(structure, start); }
    public void addReferenceForStructure(Structure structure, long startChunk) { references.computeIfAbsent(structure, ignored -> new HashSet<>()).add(startChunk); }
}
