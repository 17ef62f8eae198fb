// The host's world generation, played over the stand-in host: flat plains ground with grass, flowers and some oak trees for
// the chunks around a spot and a native plains village there, built from the template manager's templates, with its
// structure start and its villagers.
package host;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;

/**
 * A street running west to east through a meeting point, houses with their doors on it: two beds in the medium house,
 * one in each small house. A farmer, a toolsmith and a shepherd live there; the last bed stays free.
 */
final class NativeVillage {
    /** A template under {@code village/plains/} and its north-west corner from the centre, at ground level. */
    private record Piece(String template, int x, int z) {}

    private static final List<Piece> PIECES = List.of(new Piece("town_centers/plains_meeting_point_2", -3, -3),
        new Piece("streets/straight_01", -19, -1), new Piece("streets/straight_01", 4, -1), new Piece("houses/plains_medium_house_1", -11, 2),
        new Piece("houses/plains_small_house_1", -18, 2), new Piece("houses/plains_small_house_2", 5, 2), new Piece("houses/plains_shepherds_house_1", 13, 2),
        new Piece("houses/plains_small_farm_1", -12, -8), new Piece("houses/plains_tool_smith_1", 6, -6));
    /** A villager's profession and the block of its job site. */
    private record Resident(ResourceKey<VillagerProfession> profession, Block station) {}

    private static final List<Resident> RESIDENTS = List.of(new Resident(VillagerProfession.FARMER, Blocks.COMPOSTER),
        new Resident(VillagerProfession.TOOLSMITH, Blocks.SMITHING_TABLE), new Resident(VillagerProfession.SHEPHERD, Blocks.LOOM));
    /** The oak's leaves and the flowers of the plains. */
    private static final Block LEAVES = block("oak_leaves");
    private static final List<Block> FLOWERS = Stream.of("dandelion", "poppy", "azure_bluet", "oxeye_daisy", "cornflower").map(NativeVillage::block).toList();

    private NativeVillage() {}

    private static Block block(String id) { return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id)); }

    /** Lays flat ground on the unloaded chunks within {@code radius} blocks of a spot. */
    static void ground(ServerLevel level, int x, int z, int radius) {
        for (int cx = (x - radius) >> 4; cx <= (x + radius - 1) >> 4; cx++) for (int cz = (z - radius) >> 4; cz <= (z + radius - 1) >> 4; cz++) chunk(level, cx, cz);
    }

    /**
     * Generates the chunk when it is not loaded: dirt up to y=62, grass at 63 and plains vegetation on it, short grass, a few
     * flowers and in about one chunk in four an oak tree, placed by a random generator seeded from the chunk's position, so
     * the same chunk always generates the same. Generation writes into the chunk itself, so the level does not count it as
     * a change to save.
     */
    static void chunk(ServerLevel level, int cx, int cz) {
        if (level.getChunkNow(cx, cz) != null) return;
        LevelChunk chunk = level.getChunk(cx, cz);
        BlockPos corner = new BlockPos(cx * 16, 0, cz * 16);
        Random random = new Random(cx * 341873128712L + cz * 132897987541L);
        for (int bx = 0; bx < 16; bx++) for (int bz = 0; bz < 16; bz++) {
            for (int y = 60; y < 64; y++) chunk.setBlockState(corner.offset(bx, y, bz), (y < 63 ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState());
            int plant = random.nextInt(128);
            if (plant < 5) chunk.setBlockState(corner.offset(bx, 64, bz), (plant > 0 ? Blocks.SHORT_GRASS : FLOWERS.get(random.nextInt(FLOWERS.size()))).defaultBlockState());
        }
        if (random.nextInt(4) > 0) return;
        // The tree stands 2 blocks or more inside the chunk, so its leaves stay in it: a trunk up to y=top under two layers of
        // leaves 2 blocks around it and two 1 block around, lacking the top layer's corners and some others.
        int x = 2 + random.nextInt(12), z = 2 + random.nextInt(12), top = 67 + random.nextInt(2);
        for (int y = top - 2; y <= top + 1; y++) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            int reach = y < top ? 2 : 1, steps = Math.abs(dx) + Math.abs(dz);
            if (Math.abs(dx) > reach || Math.abs(dz) > reach || steps == 2 * reach && (y > top || random.nextBoolean())) continue;
            chunk.setBlockState(corner.offset(x + dx, y, z + dz), LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, Math.max(1, steps + Math.max(0, y - top))));
        }
        for (int y = 64; y <= top; y++) chunk.setBlockState(corner.offset(x, y, z), Blocks.OAK_LOG.defaultBlockState());
    }

    /** Clears the plants on a piece's ground and every tree within reach of it, trunk and leaves, so the piece stands on bare ground. */
    private static void clear(ServerLevel level, BlockPos origin, Vec3i size) {
        for (int dx = -2; dx < size.getX() + 2; dx++) for (int dz = -2; dz < size.getZ() + 2; dz++) {
            BlockPos at = origin.offset(dx, 1, dz);
            if (level.getBlockState(at).is(Blocks.OAK_LOG) && level.getBlockState(at.below()).is(Blocks.GRASS_BLOCK)) {
                for (int lx = -2; lx <= 2; lx++) for (int lz = -2; lz <= 2; lz++) for (int y = 0; y < 7; y++)
                    if (lx == 0 && lz == 0 || level.getBlockState(at.offset(lx, y, lz)).is(LEAVES)) level.setBlock(at.offset(lx, y, lz), Blocks.AIR.defaultBlockState(), 3);
            } else if (dx >= 0 && dz >= 0 && dx < size.getX() && dz < size.getZ()) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** Keeps the start in its chunk, and has every chunk the structure reaches refer to it; those chunks are generated first. */
    static void start(ServerLevel level, Structure structure, StructureStart start) {
        ChunkPos at = start.getChunkPos();
        chunk(level, at.x(), at.z());
        level.getChunk(at.x(), at.z()).setStartForStructure(structure, start);
        BoundingBox box = start.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
            chunk(level, cx, cz);
            level.getChunk(cx, cz).addReferenceForStructure(structure, start.getChunkPos().pack());
        }
    }

    /** Lays the ground within Example.VIEW blocks, builds the village centred there and returns its villagers. */
    static List<Villager> place(ServerLevel level, int x, int z) throws CommandSyntaxException {
        ground(level, x, z, Example.VIEW);
        List<StructurePiece> pieces = new ArrayList<>();
        List<BlockPos> beds = new ArrayList<>();
        Map<Block, BlockPos> blocks = new HashMap<>();
        for (Piece piece : PIECES) {
            Identifier id = Identifier.withDefaultNamespace("village/plains/" + piece.template);
            var template = level.getStructureTemplateManager().get(id).orElseThrow();
            BlockPos origin = new BlockPos(x + piece.x, 63, z + piece.z);
            var size = template.getSize();
            clear(level, origin, size);
            CompoundTag saved = template.save(new CompoundTag());
            for (CompoundTag block : saved.getListOrEmpty("blocks").compoundStream().toList()) {
                var at = block.getListOrEmpty("pos");
                BlockPos pos = origin.offset(at.getIntOr(0, 0), at.getIntOr(1, 0), at.getIntOr(2, 0));
                BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, saved.getListOrEmpty("palette").getCompoundOrEmpty(block.getIntOr("state", 0)));
                // Joining the pieces turns each jigsaw block into its final state.
                if (state.is(Blocks.JIGSAW))
                    state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, block.getCompoundOrEmpty("nbt").getStringOr("final_state", "minecraft:air"), false).blockState();
                level.setBlock(pos, state, 3);
                if (state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD) beds.add(pos);
                blocks.put(state.getBlock(), pos);
            }
            pieces.add(new PoolElementStructurePiece(new SinglePoolElement(id), new BoundingBox(origin.getX(), 63, origin.getZ(),
                origin.getX() + size.getX() - 1, 63 + size.getY() - 1, origin.getZ() + size.getZ() - 1)));
        }
        // The start is kept in the centre's chunk.
        Structure structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.withDefaultNamespace("village_plains"));
        start(level, structure, new StructureStart(structure, new ChunkPos(x >> 4, z >> 4), pieces));
        // Each villager stands on the street west of the meeting point, has its station as job site and claims a bed as home.
        List<Villager> villagers = new ArrayList<>();
        for (int i = 0; i < RESIDENTS.size(); i++) {
            Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.STRUCTURE);
            villager.setVillagerData(villager.getVillagerData().withProfession(level.registryAccess(), RESIDENTS.get(i).profession));
            villager.setPos(x - 5.5 - 3 * i, 64, z + 0.5);
            BlockPos bed = beds.get(i);
            level.getPoiManager().take(type -> type.is(PoiTypes.HOME), (type, pos) -> pos.equals(bed), bed, 1);
            villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed));
            villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), blocks.get(RESIDENTS.get(i).station)));
            if (level.addFreshEntity(villager)) villagers.add(villager);
        }
        return villagers;
    }
}
