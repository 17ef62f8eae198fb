// The host's world storage, played over the stand-in host: the server writes what changed in its level to one file in the
// world folder when it stops, and reads it back when it starts.
package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * {@code world.snbt} in the world folder, one compound in the text form of the stand-in's tags: the level's changed blocks
 * ({@code [x, y, z, palette index]}), its structure starts, and its entities other than players, each through its own save.
 */
final class WorldFile {
    private WorldFile() {}

    private static Path file(ServerLevel level) { return level.getServer().getWorldPath(LevelResource.ROOT).resolve("world.snbt"); }

    /**
     * Saves only the blocks the level lists as changed, the structure starts and the non-player
     * entities, as text in one file, unlike Minecraft, which stores whole chunks in region files
     * and entities in their own region files.
     */
    static void save(ServerLevel level) throws IOException {
        CompoundTag world = new CompoundTag();
        ListTag palette = new ListTag(), blocks = new ListTag(), starts = new ListTag(), entities = new ListTag();
        Map<BlockState, Integer> states = new HashMap<>();
        for (BlockPos pos : level.getChangedBlocks()) {
            BlockState state = level.getBlockState(pos);
            Integer index = states.get(state);
            if (index == null) { states.put(state, index = states.size()); palette.add(NbtUtils.writeBlockState(state)); }
            blocks.add(ints(pos.getX(), pos.getY(), pos.getZ(), index));
        }
        var structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (var chunk : level.getChunks().values()) chunk.getAllStarts().forEach((structure, start) -> {
            CompoundTag saved = new CompoundTag();
            saved.putString("structure", structures.getKey(structure).toString());
            saved.putLong("chunk", start.getChunkPos().pack());
            ListTag pieces = new ListTag();
            for (StructurePiece piece : start.getPieces()) {
                CompoundTag element = new CompoundTag();
                BoundingBox box = piece.getBoundingBox();
                element.putString("template", ((SinglePoolElement) ((PoolElementStructurePiece) piece).getElement()).getTemplateLocation().toString());
                element.put("box", ints(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()));
                pieces.add(element);
            }
            saved.put("pieces", pieces);
            starts.add(saved);
        });
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Player || entity.isRemoved()) continue;
            TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
            output.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
            entity.saveWithoutId(output);
            entities.add(output.buildResult());
        }
        world.put("palette", palette); world.put("blocks", blocks); world.put("structures", starts); world.put("entities", entities);
        Files.writeString(file(level), world.toString());
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.valueOf(value));
        return list;
    }

    /**
     * Reads the file back, when there is one: the blocks set on their generated chunks, the structure starts, then each
     * entity made by its type, loaded and added to the level as from a loaded chunk (so its join event is posted). A
     * villager's remembered HOME bed is claimed again.
     */
    static void load(ServerLevel level) throws IOException {
        if (!Files.exists(file(level))) return;
        CompoundTag world = TagParser.parseCompoundFully(Files.readString(file(level)));
        ListTag palette = world.getListOrEmpty("palette"), blocks = world.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            ListTag block = blocks.getListOrEmpty(i);
            BlockPos pos = new BlockPos(block.getIntOr(0, 0), block.getIntOr(1, 0), block.getIntOr(2, 0));
            NativeVillage.chunk(level, pos.getX() >> 4, pos.getZ() >> 4);
            level.setBlock(pos, NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palette.getCompoundOrEmpty(block.getIntOr(3, 0))), 3);
        }
        var structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (CompoundTag saved : world.getListOrEmpty("structures").compoundStream().toList()) {
            List<StructurePiece> pieces = new ArrayList<>();
            for (CompoundTag element : saved.getListOrEmpty("pieces").compoundStream().toList()) {
                ListTag box = element.getListOrEmpty("box");
                pieces.add(new PoolElementStructurePiece(new SinglePoolElement(Identifier.parse(element.getStringOr("template", ""))),
                    new BoundingBox(box.getIntOr(0, 0), box.getIntOr(1, 0), box.getIntOr(2, 0), box.getIntOr(3, 0), box.getIntOr(4, 0), box.getIntOr(5, 0))));
            }
            Structure structure = structures.getValue(Identifier.parse(saved.getStringOr("structure", "")));
            NativeVillage.start(level, structure, new StructureStart(structure, ChunkPos.unpack(saved.getLongOr("chunk", 0)), pieces));
        }
        for (CompoundTag saved : world.getListOrEmpty("entities").compoundStream().toList()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(saved.getStringOr("id", "")));
            Entity entity = type == null ? null : type.create(level, EntitySpawnReason.LOAD);
            if (entity == null) continue;
            entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
            NativeVillage.chunk(level, entity.getBlockX() >> 4, entity.getBlockZ() >> 4);
            // The claim is made again on load because this file keeps no point-of-interest
            // records, unlike Minecraft, which saves each point of interest with its free tickets
            // in its poi files.
            if (entity instanceof Villager villager) villager.getBrain().getMemory(MemoryModuleType.HOME).filter(home -> home.dimension().equals(level.dimension()))
                .ifPresent(home -> level.getPoiManager().take(poi -> poi.is(PoiTypes.HOME), (poi, pos) -> pos.equals(home.pos()), home.pos(), 1));
            level.addFreshEntity(entity);
        }
    }
}
