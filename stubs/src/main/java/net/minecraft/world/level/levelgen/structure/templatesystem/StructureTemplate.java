// Stand-in for the host (Minecraft).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

/** A saved block layout: its size and blocks, with the block entity data of each. */
public class StructureTemplate {
    private final Vec3i size;
    private final Map<BlockPos, BlockState> blocks;
    private final Map<BlockPos, CompoundTag> data;

    public StructureTemplate(Vec3i size, Map<BlockPos, BlockState> blocks, Map<BlockPos, CompoundTag> data) { this.size = size; this.blocks = blocks; this.data = data; }

    public Vec3i getSize() { return size; }

    /** Writes {@code size}, {@code palette} and {@code blocks} ({@code pos}, {@code state} index, optional {@code nbt}). */
    public CompoundTag save(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag paletteTag = new ListTag(), blocksTag = new ListTag();
        blocks.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            if (!palette.contains(e.getValue())) { palette.add(e.getValue()); paletteTag.add(NbtUtils.writeBlockState(e.getValue())); }
            CompoundTag block = new CompoundTag();
            block.put("pos", list(e.getKey()));
            block.putInt("state", palette.indexOf(e.getValue()));
            if (data.containsKey(e.getKey())) block.put("nbt", data.get(e.getKey()).copy());
            blocksTag.add(block);
        });
        // Only size, palette and blocks are written; the host also writes an entities list and the
        // data version.
        tag.put("size", list(size));
        tag.put("palette", paletteTag);
        tag.put("blocks", blocksTag);
        return tag;
    }

    private static ListTag list(Vec3i v) { ListTag list = new ListTag(); list.add(IntTag.valueOf(v.getX())); list.add(IntTag.valueOf(v.getY())); list.add(IntTag.valueOf(v.getZ())); return list; }
}
