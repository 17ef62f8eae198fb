/*
 * Adapts a Minecraft server level to the forestry world interface. It sorts each block into a kind
 * with a string token, answers questions about protection, permission, standing room and
 * occupancy, and breaks a block only when the live block still matches the planned cut. The nested
 * View sits on top of any forestry world and decides lazily, caching each answer, which positions
 * would be cleared: unprotected permitted plants, and the cells of trees that
 * VillageForestry.inspect finds. Its needed and plants lists and its projected construction world
 * all read those caches through removes, so the first query about a position fixes its answer for
 * that View.
 */
package com.peldenor.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class VillageTreeWorld implements VillageForestry.World {
    /**
     * Keys are compared by reference. The synchronized wrapper runs computeIfAbsent under the
     * map's lock, so concurrent callers share one cached string per state.
     */
    private static final Map<BlockState, String> tokens = Collections.synchronizedMap(new IdentityHashMap<>());
    public static String token(BlockState state) { return tokens.computeIfAbsent(state, StateHolder::toString); }

    private final ServerLevel world; private final VillageConstruction construction;
    private final Predicate<VillageConstruction.Pos> allowed; private final String dimension;

    /**
     * The allowed predicate is the caller's own position filter. The allowed method later combines
     * it with construction.canMutate.
     */
    public VillageTreeWorld(ServerLevel world, VillageConstruction construction, Predicate<VillageConstruction.Pos> allowed) {
        this.world = world; this.construction = construction; this.allowed = allowed;
        this.dimension = world.dimension().identifier().toString();
    }
    private static BlockPos block(VillageConstruction.Pos p) { return new BlockPos(p.x(), p.y(), p.z()); }
    /**
     * Rejects the lowest layer, the top two layers below getMaxY, and unloaded chunks, and read
     * returns null for all of these. For example, with minY -64, y -64 is rejected and -63 is
     * accepted.
     */
    private boolean loaded(VillageConstruction.Pos p) { return p.y() > world.getMinY() && p.y() < world.getMaxY() - 1 && world.hasChunkAt(block(p)); }
    /**
     * Only ground blocks count here, and read also requires a full collision shape before treating
     * one as SOIL.
     */
    private static boolean soil(BlockState s) { return s.is(Blocks.DIRT) || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.COARSE_DIRT)
                || s.is(Blocks.ROOTED_DIRT) || s.is(Blocks.PODZOL) || s.is(Blocks.MYCELIUM); }
    /**
     * Only vanilla blocks qualify. Crops, leaves, saplings and the listed special plants are
     * excluded first, even when they carry the flowers tag. Then flowers and the listed ground
     * cover are accepted.
     */
    private static boolean brush(BlockState s) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        return id.getNamespace().equals("minecraft") && !s.is(BlockTags.CROPS) && !(s.getBlock() instanceof LeavesBlock)
                && !(s.getBlock() instanceof SaplingBlock) && !s.is(Blocks.FLOWERING_AZALEA) && !s.is(Blocks.MANGROVE_PROPAGULE)
                && !s.is(Blocks.CHORUS_FLOWER) && !s.is(Blocks.SPORE_BLOSSOM) && !s.is(Blocks.CACTUS_FLOWER)
                && !s.is(Blocks.TORCHFLOWER) && !s.is(Blocks.PITCHER_PLANT) && (s.is(BlockTags.FLOWERS) || s.is(Blocks.SHORT_GRASS)
                || s.is(Blocks.FERN) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.LARGE_FERN) || s.is(Blocks.DEAD_BUSH)
                || s.is(Blocks.BUSH) || s.is(Blocks.FIREFLY_BUSH) || s.is(Blocks.SHORT_DRY_GRASS)
                || s.is(Blocks.TALL_DRY_GRASS) || s.is(Blocks.LEAF_LITTER) || s.is(Blocks.BROWN_MUSHROOM)
                || s.is(Blocks.RED_MUSHROOM) || s.is(Blocks.MOSS_CARPET) || s.is(Blocks.PALE_MOSS_CARPET));
    }
    /**
     * Any block holding fluid (including waterlogged ones) or owning a block entity stays OTHER.
     * The checks run in order, so a block that is both soil and something else is classed as soil
     * first.
     */
    @Override public VillageForestry.Block read(VillageConstruction.Pos p) {
        if (!loaded(p)) return null;
        BlockPos at = block(p); BlockState state = world.getBlockState(at); VillageForestry.Kind kind = VillageForestry.Kind.OTHER;
        if (state.getFluidState().isEmpty() && !state.hasBlockEntity()) {
            if (state.isAir()) kind = VillageForestry.Kind.AIR;
            else if (soil(state) && state.isCollisionShapeFullBlock(world, at)) kind = VillageForestry.Kind.SOIL;
            else if (brush(state)) kind = VillageForestry.Kind.PLANT;
            else if (state.is(BlockTags.LOGS)) {
                // A log counts only if it is vanilla, its path ends in "_log" and it is not
                // stripped, so wood blocks and stripped logs in the LOGS tag stay OTHER. Leaves
                // count only when not persistent.
                Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                if (id.getNamespace().equals("minecraft") && id.getPath().endsWith("_log") && !id.getPath().startsWith("stripped_")) kind = VillageForestry.Kind.LOG;
            } else if (state.getBlock() instanceof LeavesBlock && !state.getValue(LeavesBlock.PERSISTENT)) kind = VillageForestry.Kind.LEAF;
        }
        // Every kind of air gets the fixed token "air". Leaf tokens are taken with distance forced
        // to 1, so decay-distance changes between survey and removal do not break the token
        // equality that remove checks.
        String token = kind == VillageForestry.Kind.AIR ? "air" : token(state);
        if (kind == VillageForestry.Kind.LEAF) token = token(state.setValue(LeavesBlock.DISTANCE, 1));
        return new VillageForestry.Block(kind, token);
    }
    /**
     * The construction-level check runs even for unloaded positions. For a two-block plant, the
     * other half is checked too, since breaking one half of a double plant also removes the other.
     */
    @Override public boolean protectedAt(VillageConstruction.Pos p) {
        if (VillageTerrainEdits.protectedAt(world, construction, p)) return true;
        if (!loaded(p)) return false;
        BlockState s = world.getBlockState(block(p));
        if (s.getBlock() instanceof DoublePlantBlock) {
            VillageConstruction.Pos other = p.add(0, s.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER ? 1 : -1, 0);
            return VillageTerrainEdits.protectedAt(world, construction, other);
        }
        return false;
    }
    /**
     * Both the construction's mutability and the caller's filter must pass.
     */
    @Override public boolean allowed(VillageConstruction.Pos p) { return construction.canMutate() && allowed.test(p); }
    /**
     * The feet and head cells must be air or plant. The floor below must hold no fluid and be
     * either a full collision block or a dirt path, which is accepted even though it is not a full
     * cube.
     */
    @Override public boolean stand(VillageConstruction.Pos p) {
        if (!loaded(p)) return false;
        VillageForestry.Block feet = read(p), head = read(p.add(0, 1, 0));
        if (feet == null || head == null || (feet.kind() != VillageForestry.Kind.AIR && feet.kind() != VillageForestry.Kind.PLANT)
                || (head.kind() != VillageForestry.Kind.AIR && head.kind() != VillageForestry.Kind.PLANT)) return false;
        BlockPos floor = block(p.add(0, -1, 0)); BlockState state = world.getBlockState(floor);
        return world.getFluidState(floor).isEmpty() && (state.isCollisionShapeFullBlock(world, floor) || state.is(Blocks.DIRT_PATH));
    }
    /**
     * True if any living entity's box intersects the one-block box at this position.
     */
    @Override public boolean occupied(VillageConstruction.Pos p) { return !world.getEntitiesOfClass(LivingEntity.class, new AABB(block(p))).isEmpty(); }
    /**
     * The live block is re-read, so a cut planned earlier is skipped if the block changed kind or
     * token. Plants skip the occupancy test. Short-circuiting means destroyBlock, with drops
     * enabled, runs only after every check passes.
     */
    @Override public boolean remove(VillageForestry.Cut cut) {
        VillageForestry.Block live = read(cut.position());
        return live != null && allowed(cut.position()) && !protectedAt(cut.position())
                && (cut.kind() == VillageForestry.Kind.PLANT || !occupied(cut.position()))
                && live.kind() == cut.kind() && live.token().equals(cut.before())
                && world.destroyBlock(block(cut.position()), true);
    }

    /** Ground height below any air, logs, leaves and plants, descending at most 48 blocks from the heightmap. */
    public int groundHeight(int x, int z) {
        // Starts at the heightmap top and walks down while the block below is air, log, leaf or
        // plant. For example, with the heightmap at 70, logs at 69 and 68 and soil at 67, the loop
        // reads 69 and then 68, breaks on 67 and returns 68. An unloaded read, the 48-step limit
        // or reaching minY + 1 also stops it.
        int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        for (int descent = 0; descent < 48 && y > world.getMinY() + 1; y--, descent++) {
            VillageForestry.Block live = read(new VillageConstruction.Pos(x, y - 1, z));
            if (live == null || live.kind() != VillageForestry.Kind.AIR && live.kind() != VillageForestry.Kind.LOG
                    && live.kind() != VillageForestry.Kind.LEAF && live.kind() != VillageForestry.Kind.PLANT) break;
        }
        return y;
    }

    /**
     * Plans clearing for one query session. Its caches are never invalidated, so a View reflects
     * the world as first surveyed.
     */
    public static final class View {
        private final VillageForestry.World world; private final VillageForestry.Survey survey;
        /**
         * Maps each claimed cell to its tree. Because putIfAbsent is used, the first inspected
         * tree keeps a cell shared with a later tree.
         */
        private final Map<VillageConstruction.Pos, VillageForestry.Tree> cells = new HashMap<>();
        private final Map<VillageConstruction.Pos, VillageForestry.Cut> plants = new HashMap<>();
        /**
         * Only failed tree inspections are cached here. A plant refused for protection or
         * permission is not cached and is re-read on each query.
         */
        private final Set<VillageConstruction.Pos> rejected = new HashSet<>();
        public View(VillageForestry.World world) { this.world = world; survey = new VillageForestry.Survey(world); }
        /**
         * Checks the caches first, then the survey. A qualifying plant becomes a cut recording its
         * current kind and token. Only logs and leaves trigger a tree inspection, which claims all
         * the tree's cells at once.
         */
        public boolean removes(VillageConstruction.Pos p) {
            if (cells.containsKey(p)) return true; if (plants.containsKey(p)) return true; if (rejected.contains(p)) return false;
            VillageForestry.Block live = survey.read(p);
            if (live != null && live.kind() == VillageForestry.Kind.PLANT && !world.protectedAt(p) && world.allowed(p)) {
                plants.put(p, new VillageForestry.Cut(p, live.kind(), live.token())); return true;
            }
            if (live == null || (live.kind() != VillageForestry.Kind.LOG && live.kind() != VillageForestry.Kind.LEAF)) return false;
            VillageForestry.Tree tree = VillageForestry.inspect(p, survey);
            if (tree == null) { rejected.add(p); return false; }
            // If the inspected tree does not end up owning p, for instance because another tree
            // claimed the cell first, p is rejected so it is not inspected again.
            for (VillageForestry.Cut c : tree.cells) cells.putIfAbsent(c.position(), tree); if (!cells.containsKey(p)) rejected.add(p);
            return cells.containsKey(p);
        }
        /**
         * Collects trees touching the volume or a four-block band from one below to two above each
         * route surface's feet. The same Tree instance is stored for all its cells, so duplicates
         * collapse in first-seen order. It returns null when more than 16 trees would be needed.
         */
        public List<VillageForestry.Tree> needed(Collection<VillageConstruction.Pos> volume, VillagePaths.Route route) {
            LinkedHashSet<VillageForestry.Tree> trees = new LinkedHashSet<>();
            for (VillageConstruction.Pos p : volume) if (removes(p) && cells.containsKey(p)) trees.add(cells.get(p));
            if (route != null) for (VillagePaths.Surface s : route.surfaces) for (int dy = -1; dy <= 2; dy++) {
                VillageConstruction.Pos p = s.feet().add(0, dy, 0); if (removes(p) && cells.containsKey(p)) trees.add(cells.get(p));
            }
            return trees.size() <= 16 ? new ArrayList<>(trees) : null;
        }
        /**
         * Gathers plant cuts from the same volume and route band, deduplicated by position, and
         * returns null above 1024. The result is ordered from the highest y down, then by x, then
         * by z.
         */
        public List<VillageForestry.Cut> plants(Collection<VillageConstruction.Pos> volume, VillagePaths.Route route) {
            LinkedHashMap<VillageConstruction.Pos, VillageForestry.Cut> selected = new LinkedHashMap<>();
            for (VillageConstruction.Pos p : volume) if (removes(p) && plants.containsKey(p)) selected.put(p, plants.get(p));
            if (route != null) for (VillagePaths.Surface s : route.surfaces) for (int dy = -1; dy <= 2; dy++) {
                VillageConstruction.Pos p = s.feet().add(0, dy, 0); if (removes(p) && plants.containsKey(p)) selected.put(p, plants.get(p));
            }
            if (selected.size() > 1024) return null;
            return selected.values().stream().sorted(Comparator.comparingInt((VillageForestry.Cut c) -> c.position().y()).reversed()
                    .thenComparingInt(c -> c.position().x()).thenComparingInt(c -> c.position().z())).toList();
        }
        /**
         * Wraps a construction world so cleared positions read as "air" and are never foundation,
         * support, soil, fill or a match. Occupancy, protection and owned lights pass through
         * unchanged, and place always returns false, so the projection cannot be used to modify
         * the world.
         */
        public VillageConstruction.World project(VillageConstruction.World base) { return new VillageConstruction.World() {
            @Override public String read(VillageConstruction.Pos p) { return View.this.removes(p) ? "air" : base.read(p); }
            @Override public boolean foundation(VillageConstruction.Pos p) { return !View.this.removes(p) && base.foundation(p); }
            @Override public boolean walkingSupport(VillageConstruction.Pos p) { return !View.this.removes(p) && base.walkingSupport(p); }
            @Override public boolean matches(VillageConstruction.Pos p, String expected, String actual) { return !View.this.removes(p) && base.matches(p, expected, actual); }
            @Override public boolean occupied(VillageConstruction.Pos p) { return base.occupied(p); }
            @Override public boolean protectedAt(VillageConstruction.Pos p) { return base.protectedAt(p); }
            @Override public boolean ownedLight(VillageConstruction.Pos p) { return base.ownedLight(p); }
            @Override public boolean soil(VillageConstruction.Pos p) { return !View.this.removes(p) && base.soil(p); }
            @Override public boolean keepEmbeddedSoil(VillageConstruction.Pos p, String planned) { return !View.this.removes(p) && base.keepEmbeddedSoil(p, planned); }
            @Override public boolean fillSupport(VillageConstruction.Pos p) { return !View.this.removes(p) && base.fillSupport(p); }
            @Override public String fillMaterial(VillageConstruction.Pos p) { return View.this.removes(p) ? null : base.fillMaterial(p); }
            @Override public String fillMaterial(VillageConstruction.Pos support, VillageConstruction.Pos surface) { return View.this.removes(support) ? null : base.fillMaterial(support, surface); }
            @Override public boolean matchesFill(VillageConstruction.Pos p, String expected, String actual) { return !View.this.removes(p) && base.matchesFill(p, expected, actual); }
            @Override public boolean place(VillageConstruction.Pos p, String block) { return false; }
        }; }
    }
}
