// Stand-in for the host (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.Shapes;

/** The block registry's entries and block tag members. */
public final class Blocks {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak"};
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    private static final String[] FLOWER_IDS = {"dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley"};

    public static final Block AIR = register("air", p().air()), CAVE_AIR = register("cave_air", p().air().noItem()), VOID_AIR = register("void_air", p().air().noItem());
    public static final Block STONE = register("stone", p()), GRANITE = register("granite", p()), DIORITE = register("diorite", p()), ANDESITE = register("andesite", p()),
        DEEPSLATE = register("deepslate", p().with(BlockStateProperties.AXIS, Direction.Axis.Y)), TUFF = register("tuff", p()), CALCITE = register("calcite", p()),
        COBBLESTONE = register("cobblestone", p()), MOSSY_COBBLESTONE = register("mossy_cobblestone", p()),
        CUT_SANDSTONE = register("cut_sandstone", p()), SAND = register("sand", p().sound(SoundType.SAND)), RED_SAND = register("red_sand", p().sound(SoundType.SAND)),
        GRAVEL = register("gravel", p().sound(SoundType.GRAVEL));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs", new StairBlock(p())), OAK_STAIRS = register("oak_stairs", new StairBlock(p().sound(SoundType.WOOD)));
    /**
     * Rooted dirt sounds like gravel here; Minecraft gives it its own rooted-dirt sound type.
     */
    public static final Block DIRT = register("dirt", p().sound(SoundType.GRAVEL)), COARSE_DIRT = register("coarse_dirt", p().sound(SoundType.GRAVEL)),
        ROOTED_DIRT = register("rooted_dirt", p().sound(SoundType.GRAVEL)), GRASS_BLOCK = register("grass_block", p().with(BlockStateProperties.SNOWY, false).sound(SoundType.GRASS)),
        PODZOL = register("podzol", p().with(BlockStateProperties.SNOWY, false).sound(SoundType.GRAVEL)), MYCELIUM = register("mycelium", p().with(BlockStateProperties.SNOWY, false).sound(SoundType.GRASS)),
        DIRT_PATH = register("dirt_path", p().shape(Block.box(0, 0, 0, 16, 15, 16)).sound(SoundType.GRASS)),
        FARMLAND = register("farmland", p().with(BlockStateProperties.MOISTURE, 0).shape(Block.box(0, 0, 0, 16, 15, 16)).sound(SoundType.GRAVEL)),
        WATER = register("water", p().with(BlockStateProperties.LEVEL, 0).noCollision().noItem());
    public static final Block OAK_LOG = log("oak_log"), ACACIA_LOG = log("acacia_log"), STRIPPED_SPRUCE_LOG = log("stripped_spruce_log");
    public static final Block TORCH = register("torch", p().noCollision().sound(SoundType.WOOD)),
        JIGSAW = register("jigsaw", p().blockEntity()), STRUCTURE_VOID = register("structure_void", p().noCollision()), STRUCTURE_BLOCK = register("structure_block", p().blockEntity());
    /**
     * Stems sound like grass here, set by StemBlock; in Minecraft they use the hard-crop sound.
     */
    public static final Block PUMPKIN = register("pumpkin", p().sound(SoundType.WOOD)), MELON = register("melon", p().sound(SoundType.WOOD)),
        PUMPKIN_STEM = register("pumpkin_stem", new StemBlock(p())), MELON_STEM = register("melon_stem", new StemBlock(p())),
        ATTACHED_PUMPKIN_STEM = register("attached_pumpkin_stem", plant().with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).noItem()),
        ATTACHED_MELON_STEM = register("attached_melon_stem", plant().with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH).noItem());
    /**
     * Crops sound like grass here, set by CropBlock; in Minecraft they use the crop sound type.
     */
    public static final Block WHEAT = register("wheat", new CropBlock(BlockStateProperties.AGE_7, p())), CARROTS = register("carrots", new CropBlock(BlockStateProperties.AGE_7, p())),
        POTATOES = register("potatoes", new CropBlock(BlockStateProperties.AGE_7, p())), BEETROOTS = register("beetroots", new CropBlock(BlockStateProperties.AGE_3, p()));
    /**
     * Moss carpets, the flowering azalea and the spore blossom sound like grass here; Minecraft
     * gives each its own sound type.
     */
    public static final Block SHORT_GRASS = register("short_grass", plant()), TALL_GRASS = register("tall_grass", new DoublePlantBlock(p())),
        FERN = register("fern", plant()), LARGE_FERN = register("large_fern", new DoublePlantBlock(p())), DEAD_BUSH = register("dead_bush", plant()),
        BUSH = register("bush", plant()), FIREFLY_BUSH = register("firefly_bush", plant()), SHORT_DRY_GRASS = register("short_dry_grass", plant()),
        TALL_DRY_GRASS = register("tall_dry_grass", plant()), LEAF_LITTER = register("leaf_litter", plant().with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)),
        BROWN_MUSHROOM = register("brown_mushroom", plant()), RED_MUSHROOM = register("red_mushroom", plant()),
        MOSS_CARPET = register("moss_carpet", p().shape(Block.box(0, 0, 0, 16, 1, 16)).sound(SoundType.GRASS)),
        PALE_MOSS_CARPET = register("pale_moss_carpet", p().shape(Block.box(0, 0, 0, 16, 1, 16)).sound(SoundType.GRASS)),
        FLOWERING_AZALEA = register("flowering_azalea", p().shape(Shapes.or(Block.box(0, 8, 0, 16, 16, 16), Block.box(6, 0, 6, 10, 8, 10))).sound(SoundType.GRASS)),
        MANGROVE_PROPAGULE = register("mangrove_propagule", plant().with(BlockStateProperties.WATERLOGGED, false)), CHORUS_FLOWER = register("chorus_flower", p().sound(SoundType.WOOD)),
        SPORE_BLOSSOM = register("spore_blossom", plant()), CACTUS_FLOWER = register("cactus_flower", plant()), TORCHFLOWER = register("torchflower", plant()),
        PITCHER_PLANT = register("pitcher_plant", new DoublePlantBlock(p()));
    public static final Block COMPOSTER = register("composter", p().with(BlockStateProperties.LEVEL_COMPOSTER, 0).sound(SoundType.WOOD)),
        SMITHING_TABLE = register("smithing_table", p().sound(SoundType.WOOD)), FLETCHING_TABLE = register("fletching_table", p().sound(SoundType.WOOD)),
        CARTOGRAPHY_TABLE = register("cartography_table", p().sound(SoundType.WOOD)),
        BLAST_FURNACE = register("blast_furnace", facing().with(BlockStateProperties.LIT, false).blockEntity()), SMOKER = register("smoker", facing().with(BlockStateProperties.LIT, false).blockEntity()),
        GRINDSTONE = register("grindstone", facing()), LOOM = register("loom", facing().sound(SoundType.WOOD)),
        STONECUTTER = register("stonecutter", facing().shape(Block.box(0, 0, 0, 16, 9, 16))), BREWING_STAND = register("brewing_stand", p().shape(Block.box(0, 0, 0, 16, 2, 16)).blockEntity()),
        BARREL = register("barrel", facing().with(BlockStateProperties.OPEN, false).sound(SoundType.WOOD).blockEntity()),
        LECTERN = register("lectern", facing().with(BlockStateProperties.POWERED, false).sound(SoundType.WOOD).blockEntity());

    static {
        MappedRegistry<Block> registry = (MappedRegistry<Block>) BuiltInRegistries.BLOCK;
        for (String wood : WOODS) {
            if (!wood.equals("oak") && !wood.equals("acacia")) registry.bind(BlockTags.LOGS, log(wood + "_log"));
            register(wood + "_planks", p().sound(SoundType.WOOD));
            register(wood + "_leaves", new LeavesBlock(p()));
            register(wood + "_sapling", new SaplingBlock(p()));
            register(wood + "_door", new DoorBlock(p()));
            register(wood + "_fence_gate", new FenceGateBlock(p()));
        }
        for (String color : COLORS) register(color + "_bed", new BedBlock(p()));
        for (String flower : FLOWER_IDS) registry.bind(BlockTags.FLOWERS, register(flower, plant()));
        registry.bind(BlockTags.FLOWERS, TORCHFLOWER, PITCHER_PLANT, FLOWERING_AZALEA, MANGROVE_PROPAGULE, CHORUS_FLOWER, SPORE_BLOSSOM, CACTUS_FLOWER);
        registry.bind(BlockTags.LOGS, OAK_LOG, ACACIA_LOG, STRIPPED_SPRUCE_LOG);
        registry.bind(BlockTags.CROPS, WHEAT, CARROTS, POTATOES, BEETROOTS, PUMPKIN_STEM, MELON_STEM);
        BuiltInRegistries.bootstrap(Items.AIR);
    }

    private Blocks() {}

    private static Properties p() { return Properties.of(); }
    private static Properties plant() { return p().noCollision().sound(SoundType.GRASS); }
    private static Properties facing() { return p().with(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH); }
    private static Block log(String id) { return register(id, p().with(BlockStateProperties.AXIS, Direction.Axis.Y).sound(SoundType.WOOD)); }
    private static Block register(String id, Properties properties) { return register(id, new Block(properties)); }
    private static Block register(String id, Block block) { return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block); }
}
