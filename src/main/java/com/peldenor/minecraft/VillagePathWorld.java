package com.peldenor.minecraft;

import com.peldenor.minecraft.VillageConstruction.Pos;
import com.peldenor.minecraft.VillagePaths.Kind;
import com.peldenor.minecraft.VillagePaths.Surface;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The live level as access routes see it, made per call and never loading a chunk. With a tree
 * view it is a planning projection: a cell the view would remove reads as air, passable and never
 * a floor.
 */
public final class VillagePathWorld implements VillagePaths.World {
    /** How far above or below the asked height a column's standing cell is looked for. */
    private static final int REACH = 8;
    private final ServerLevel world; private final VillageConstruction construction;
    private final VillageTreeWorld.View view; private final VillageRoads.World roads;

    public VillagePathWorld(ServerLevel world, VillageConstruction construction) { this(world, construction, null); }

    public VillagePathWorld(ServerLevel world, VillageConstruction construction, VillageTreeWorld.View view) {
        this.world = world; this.construction = construction; this.view = view;
        roads = VillageGrowth.nativeRoadWorld(world, construction);
    }

    private static BlockPos block(Pos p) { return new BlockPos(p.x(), p.y(), p.z()); }
    private boolean loaded(Pos p) { return !world.isOutsideBuildHeight(p.y()) && world.hasChunkAt(block(p)); }
    private boolean removed(Pos p) { return view != null && view.removes(p); }

    /** A villager body fits: loaded, and no fluid or collision shape (plants pass), or removed by the view. */
    public boolean clear(Pos p) {
        if (!loaded(p)) return false;
        BlockPos at = block(p); BlockState s = world.getBlockState(at);
        return s.getFluidState().isEmpty() && s.getCollisionShape(world, at).isEmpty() || removed(p);
    }

    /** A dry full collision block or a dirt path, not removed by the view. */
    private boolean bears(Pos p) {
        BlockPos at = block(p); BlockState s = world.getBlockState(at);
        return s.getFluidState().isEmpty() && (s.isCollisionShapeFullBlock(world, at) || s.is(Blocks.DIRT_PATH)) && !removed(p);
    }

    /** Tries heights y, y-1, y+1, y-2, ... within REACH; the flag is ignored, as the ground is read as it stands. */
    @Override public Surface surface(int x, int z, int y, boolean flag) {
        if (!world.hasChunkAt(new BlockPos(x, y, z))) return null;
        for (int i = 0; i <= 2 * REACH; i++) {
            Pos feet = new Pos(x, y + ((i & 1) == 0 ? i / 2 : -(i + 1) / 2), z), floor = feet.add(0, -1, 0);
            if (loaded(floor) && clear(feet) && clear(feet.add(0, 1, 0)) && bears(floor)) return new Surface(feet, floor(floor));
        }
        return null;
    }

    /** ROAD as the street builder sees road (a dry dirt path without block entity), GROUND for earth a shovel flattens. */
    @Override public Kind floor(Pos p) {
        if (!loaded(p)) return null;
        if (removed(p)) return Kind.OTHER;
        return roads.road(p) ? Kind.ROAD : VillageGround.earth(world.getBlockState(block(p))) ? Kind.GROUND : Kind.OTHER;
    }

    @Override public boolean protectedAt(Pos p) { return VillageTerrainEdits.protectedAt(world, construction, p); }

    @Override public boolean pave(Pos p) {
        return construction.canMutate() && floor(p) == Kind.GROUND && !protectedAt(p)
                && world.setBlock(block(p), Blocks.DIRT_PATH.defaultBlockState(), 3);
    }

    /** Feet cells over road in the loaded columns within 112 blocks of the centre, searched near each column's top. */
    public List<Pos> streets(VillageConstruction.Village v) {
        List<Pos> found = new ArrayList<>();
        for (int x = v.x - 112; x <= v.x + 112; x++) for (int z = v.z - 112; z <= v.z + 112; z++) {
            if ((x - v.x) * (x - v.x) + (z - v.z) * (z - v.z) > 112 * 112 || !world.hasChunkAt(new BlockPos(x, 0, z))) continue;
            List<Pos> column = roads.streets(x, z, world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
            if (column != null) found.addAll(column);
        }
        return found;
    }
}
